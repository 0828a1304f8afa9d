/*
 * Feeds a list of unviewed posts from one JSON object that setData replaces and appendData grows.
 * "items" is the row count getCount reports, and "unview_list" holds the rows getItem reads by
 * position. Each row shows the post's content and time. Tapping a row hands the whole row, as a
 * JSON string, to SinglePostActivity.
 */
package com.soldadex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldadex.murmur.R;
import com.soldadex.murmur.SinglePostActivity;
import com.soldadex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unviewed post rows from one JSON object: "items" holds the count and "unview_list" the rows;
 * tapping a row opens SinglePostActivity with the row, which holds "post_id".
 */
public class UnviewListAdapter extends AbstractAdapter {
	private String TAG = "UnviewListAdapter";
	private JSONObject mData;
	private Context mContext;

	public UnviewListAdapter(Activity context, JSONObject data) {
		mContext = context;
		mData = data;
	}

	public void setData(JSONObject data) {
		mData = data;
	}

	public void appendData(JSONObject data) {
		try {
			// With no data yet, the append starts from an items count of 0 and a null list, which
			// joinJSONArray treats as empty. For example, 15 rows held plus a page with items 15
			// gives 30 rows and items 30.
			JSONArray originArray = null;
			if (mData != null) {
				originArray = mData.getJSONArray("unview_list");
			} else {
				mData = new JSONObject().put("items", 0);
			}
			mData.put("unview_list", Utils.joinJSONArray(originArray, data.getJSONArray("unview_list")));
			// getCount reads this sum, not the array length, so each page's items must equal the
			// length of its unview_list.
			mData.put("items", mData.getInt("items") + data.getInt("items"));
		} catch (JSONException e) {
			// A missing key ends the append here and is only logged; whatever was already put into
			// mData stays.
			Log.i(TAG, "appendData error : " + e);
		}
	}

	@Override
	public int getCount() {
		if (mData == null)
			return 0;
		// Gives zero before any data and when items is absent.
		return mData.optInt("items", 0);
	}

	@Override
	public Object getItem(int pos) {
		return mData.optJSONArray("unview_list").optJSONObject(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.unview_item, null);
		}
		// item is final so that the listener below captures this position's row; a recycled view
		// gets a fresh listener on each bind.
		final JSONObject item = (JSONObject) getItem(pos);
		((TextView) convertView.findViewById(R.id.content)).setText(item.optString("content"));
		((TextView) convertView.findViewById(R.id.time)).setText(item.optString("timestring"));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SinglePostActivity.class);
				intent.putExtra("data", item.toString());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
