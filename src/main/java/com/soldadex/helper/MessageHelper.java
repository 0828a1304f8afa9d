/*
 * Sends a GET request while a blocking progress dialog is shown, then closes that dialog, shows a
 * success or failure toast and closes the screen. handleMessage starts both the request and the
 * dialog, and onPostDone does the wrap-up on the UI thread. The context must be an Activity,
 * because it is cast to one.
 */
package com.soldadex.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soldadex.murmur.MessageDetailActivity;
import com.soldadex.murmur.MurApplication;
import com.soldadex.murmur.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {
	private String TAG = "MessageHelper";
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private Dialog mOwner = null;
	
	public MessageHelper(Context con) {
		mContext = con;
	}
	
	public MessageHelper(Context con, Dialog owner) {
		mContext = con;
		mOwner = owner;
	}
	
	public void handleMessage(String url) {
		RequestQueue mQueue = MurApplication.getQueue();
		JsonObjectRequest requestInfo = new JsonObjectRequest(Request.Method.GET
				, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i(TAG, "response : " + response.toString());
						String result = "";
						try {
							result = response.getString("result");
						} catch (JSONException e) {
						}
						
						// Only a result of "failure", in any letter case, counts as a failure. A
						// missing result field leaves result empty, and that case is treated as
						// success.
						if (result.equalsIgnoreCase("failure")) {
	        				onPostDone(mContext.getResources().getString(R.string.post_fail));
						} else {
	        				onPostDone(mContext.getResources().getString(R.string.post_success));
	        			}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w(TAG, "create_comment error : " + error);
	        			onPostDone(mContext.getResources().getString(R.string.post_fail));
					}
				});
		mQueue.add(requestInfo);
		mQueue.start();
		
		// The dialog is indeterminate and cannot be cancelled, so only onPostDone closes it.
		mProgressDialog = ProgressDialog.show(mContext, "Loading...",
				mContext.getResources().getString(R.string.progress_content),
				true, false);
	}
	
	private void onPostDone(final String title) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				Toast toast = Toast.makeText(mContext.getApplicationContext(), title, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// With an owner dialog, that dialog is dismissed, and the activity is finished
				// only if it is a MessageDetailActivity. Without an owner, the context activity
				// always finishes.
				if(mOwner != null) {
					mOwner.dismiss();
					if(mContext instanceof MessageDetailActivity) {
						((MessageDetailActivity)mContext).finish();
					}
				}else {
					((Activity)mContext).finish();
				}
			}
		});
    }


}
