/*
 * Shows a single post in a list. onCreate reads the "data" intent extra as a JSON string, takes
 * its "post_id" and sends a GET request to get_single_post on the shared request queue, showing a
 * progress dialog. Both the success and error listeners go through onGetDone, which closes that
 * dialog. On success the reply's "post" object is wrapped into an object with "items" and a
 * one-element "post_list", which is handed to MurListAdapter. onResume and onPause pair the
 * matching MobclickAgent calls.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soldadex.adapter.MurListAdapter;
import com.soldadex.utils.Constants;
import com.soldadex.utils.CustomToast;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinglePostActivity extends Activity {

	private String mUrlPrefix = Constants.HOST + "get_single_post?";
	private ProgressDialog mProgressDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_post);
		setupNaviBar();
		getUnviewPost();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause so each visible period of this
		// screen is recorded.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setupNaviBar() {
		TextView tv = (TextView) findViewById(R.id.textview_title);
		tv.setText(R.string.title_unview_post);
		Button leftBtn = (Button) findViewById(R.id.btn_left);
		leftBtn.setBackgroundResource(R.drawable.green_backbtn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SinglePostActivity.this.finish();
			}
		});
		Button rightBtn = (Button) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.INVISIBLE);
	}

	private void getUnviewPost() {
		// The extra is parsed as JSON; a parse failure is only printed and leaves item null.
		String dataStr = getIntent().getStringExtra("data");
		JSONObject item = null;
		try {
			item = new JSONObject(dataStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestQueue mQueue = MurApplication.getQueue();
		String url = "";
		try {
			// The post id is appended without URL encoding.
			url = mUrlPrefix + "post_id=" + item.getString("post_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mQueue.add(new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						onGetDone(1, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onGetDone(-1, null);
					}
				}));
		mQueue.start();
		// Not cancelable, so it stays up until onGetDone dismisses it.
		mProgressDialog = ProgressDialog.show(this, "Loading...", "", true,
				false);
	}

	/**
	 * code is 1 for a server reply and -1 for a Volley error; the reply is passed on only in the
	 * success case.
	 */
	private void onGetDone(int code, JSONObject response) {
		mProgressDialog.dismiss();
		if (code == -1) {
			CustomToast.showSimple(SinglePostActivity.this,
					getResources().getString(R.string.dingcai_fail),
					Toast.LENGTH_SHORT, Gravity.CENTER);
		} else {
			setupView(response);
		}
	}

	private void setupView(JSONObject response) {
		ListView list = (ListView) findViewById(R.id.list);
		// Builds a one-post wrapper, for example {"items":1,"post_list":[post]}. If "post" is
		// missing, the wrapper keeps only "items" and is still passed to the adapter.
		JSONObject obj = new JSONObject();
		try {
			obj.put("items", 1);
			JSONArray array = new JSONArray();
			array.put(0, response.getJSONObject("post"));
			obj.put("post_list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		list.setAdapter(new MurListAdapter(SinglePostActivity.this, obj));
	}
}
