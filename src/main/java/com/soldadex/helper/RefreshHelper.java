/*
 * Drives a pull-to-refresh list. Pulling from the top reloads page one and replaces the adapter's
 * data, while pulling from the bottom fetches the next page and appends it. The page number and
 * the lastmid and lastsuggest_index cursors returned by the server are kept between requests and
 * added to the URL prefix. setHeader has to be called before setupPullRefresh, which wires the
 * list, adapter and listener and then loads the first page. The RefreshCallBack hears about the
 * start, first-page results and failures.
 */
package com.soldadex.helper;

import android.app.Activity;
import android.util.Log;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldadex.adapter.AbstractAdapter;
import com.soldadex.murmur.MurApplication;
import com.soldadex.murmur.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshHelper implements PullToRefreshBase.OnRefreshListener<ListView> {
	private String TAG = "RefreshHelper";
	private AbstractAdapter mAdapter;
	private int mPage;
	private String mUrlPrefix;
	private String mLastmid = "";
	private String mLastSuggestIndex = "";
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * When false, the top pull is turned off, so the list can only load more from the bottom.
	 */
	private boolean header = true;
	private RefreshCallBack mMaster;
	
	public RefreshHelper(RefreshCallBack callBack) {
		mMaster = callBack;
	}
	
	public void setupPullRefresh(Activity con, AbstractAdapter adapter, String urlPrefix) {
		mPullRefreshListView = (PullToRefreshListView) con.findViewById(R.id.pull_refresh_list);
		if(header) {
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		}else {
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
		
		mPullRefreshListView.setOnRefreshListener(this);
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		mAdapter = adapter;
		actualListView.setAdapter(mAdapter);
		mUrlPrefix = urlPrefix;
		refreshFirstPage();
		
		// onRefreshBegin runs as soon as the first request is queued, before its response arrives.
		if(mMaster != null) {
			mMaster.onRefreshBegin();
		}
	}
	
	public void changeUrl(String url) {
		mUrlPrefix = url;
	}
	
	public void setHeader(boolean flag) {
		header = flag;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (mPullRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
			if(header) {
				refreshFirstPage();
			}
        } else if (mPullRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
            loadNextPage();
        }
	}
	
	/**
	 * The prefix must already contain a query string, because parameters are added with &. The
	 * cursors are sent empty here; for example, a prefix ending in ?type=1 gets
	 * &page=1&lastmid=&lastsuggest_index= added to it.
	 */
	public void refreshFirstPage() {
		mPage = 1;
		String url = mUrlPrefix;
		url += "&page=" + mPage;
		url += "&lastmid=";
		url += "&lastsuggest_index=";

		RequestQueue mQueue = MurApplication.getQueue();
		JsonObjectRequest requestInfo = new JsonObjectRequest(Request.Method.GET
				, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						updateLastMid(response);
						mAdapter.setData(response);
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.onRefreshComplete();
						// After page one loads, mPage becomes 2, so the next bottom pull asks for
						// page 2.
						mPage++;
						if(mMaster != null) {
							mMaster.onRefreshCallBack(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w(TAG, "refresh list error : " + error);
						mPullRefreshListView.onRefreshComplete();
						if(mMaster != null) {
							mMaster.onRefreshFailed();
						}
					}
				});
		mQueue.add(requestInfo);
		mQueue.start();
	}
	
	/**
	 * mLastmid is cleared first, so a response without lastmid leaves it empty. mLastSuggestIndex
	 * keeps its old value if either field is missing, because a missing lastmid makes getString
	 * throw before it is read.
	 */
	private void updateLastMid(JSONObject response) {
		mLastmid = "";
		try {
			mLastmid = response.getString("lastmid");
			mLastSuggestIndex = response.getString("lastsuggest_index");
		} catch (JSONException e) {
		}
	}

	/**
	 * mPage only advances on success, so after a failed load the next bottom pull asks for the
	 * same page again.
	 */
	private void loadNextPage() {
		String url = mUrlPrefix;
		url += "&page=" + mPage;
		url += "&lastmid=" + mLastmid;
		url += "&lastsuggest_index=" + mLastSuggestIndex;

		RequestQueue mQueue = MurApplication.getQueue();
		JsonObjectRequest requestInfo = new JsonObjectRequest(Request.Method.GET
				, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						updateLastMid(response);
						mAdapter.appendData(response);
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.onRefreshComplete();
						mPage++;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w(TAG, "loadNextPage error : " + error);
						mPullRefreshListView.onRefreshComplete();
						if(mMaster != null) {
							mMaster.onRefreshFailed();
						}
					}
				});
		mQueue.add(requestInfo);
		mQueue.start();
	}

}
