/*
 * Sends a GET request through the application's shared Volley queue and shows a centred toast when
 * it finishes. serverOp queues the request, and both the success and the error listener end in
 * onPostDone. A successful response is also passed to a ValueChangeCallBack, together with the
 * view the request was made for.
 */
package com.soldadex.helper;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soldadex.murmur.MurApplication;
import com.soldadex.murmur.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DingCaiHelper {
	private String TAG = "DingCaiHelper";
	private Context mContext;
	private RequestQueue mQueue;
	private ValueChangeCallBack mDelegate;
	
	public DingCaiHelper(Context con, ValueChangeCallBack del) {
		mQueue = MurApplication.getQueue();
		mContext = con;
		mDelegate = del;
	}
	
	/**
	 * The view is carried unchanged to onValueChanged, so the receiver can tell which view the
	 * response belongs to.
	 */
	public void serverOp(String url, final int key, final View view) {
		JsonObjectRequest requestInfo = new JsonObjectRequest(Request.Method.GET
				, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i(TAG, "response : " + response.toString());
						onPostDone(key, 1, response, view);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w(TAG, "error : " + error);
						onPostDone(key, -1, null, view);
					}
				});
		mQueue.add(requestInfo);
		mQueue.start();
	}
	
	/**
	 * The toast text starts as the dingcai_fail string and is replaced by the response's message
	 * field when there is one. On a network error the response is null, so the delegate is skipped
	 * and only the default toast shows. A response without a message field still reaches the
	 * delegate and keeps the default text.
	 */
	private void onPostDone(int key, int code, JSONObject response, View view) {
		String title = mContext.getResources().getString(R.string.dingcai_fail);
		
		if(response != null) {
			try {
				title = response.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mDelegate.onValueChanged(new Object[]{view, response});
		}
		
		Toast toast = Toast.makeText(mContext.getApplicationContext(), title, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
    }


}
