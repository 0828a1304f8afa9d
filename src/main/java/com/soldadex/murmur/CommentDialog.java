/*
 * Provides a dialog that takes comment text and sends it to the server's create_comment endpoint
 * as a GET request on the application's shared Volley queue. The caller sets an optional text
 * prefix, an optional reply target and a callback, then shows the dialog, and onCreate puts the
 * prefix into the edit box. Pressing reply builds the query string from the post id, the encoded
 * text and device fields from Utils, then shows a progress dialog that cannot be cancelled. On
 * success or on error, onPostDone hides the progress, shows a toast and closes this dialog.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soldadex.helper.AlarmDialog;
import com.soldadex.helper.ValueChangeCallBack;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentDialog extends Dialog implements View.OnClickListener{

	private String TAG = "CommentDialog";
	private Context mContext;
	private EditText mEdit;
	private String mPostId ;
	private ProgressDialog mProgressDialog;
	/**
	 * The prefix ends in "?", so the first parameter is appended without a separator.
	 */
	private String mUrlPrefix = Constants.HOST + "create_comment?";
	private String contentPrefix;
	/**
	 * A null target sends a plain comment; a non-null target turns the request into a reply.
	 */
	private String targetUdid = null;
	
	private ValueChangeCallBack mDelegate;
	
	public CommentDialog(Context context, String postid){
		super(context, R.style.add_dialog);
		mContext = context;
		mPostId = postid;
	}
	
	/**
	 * Call this before the dialog is first shown, because setupViews copies the prefix into the
	 * edit box only once, during onCreate.
	 */
	public void setContentPrefix(String prefix){
		contentPrefix = prefix;
	}
	
	public void setTarget(String target){
		targetUdid = target;
	}
	
	public void setDelegate(ValueChangeCallBack callback){
		mDelegate = callback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_dialog);
		setupViews();
	}
	
	private void setupViews(){
		Button backBtn = (Button)findViewById(R.id.back_btn);
		backBtn.setTag("back");
		
		Button replyBtn = (Button)findViewById(R.id.reply_btn);
		replyBtn.setTag("reply");
		
		backBtn.setOnClickListener(this);
		replyBtn.setOnClickListener(this);
		
		mEdit = (EditText)findViewById(R.id.edit_comment);
		mEdit.setText(contentPrefix);
	}

	@Override
	public void onClick(View v) {
		// The tags set in setupViews decide which action a click takes.
		if(v.getTag().equals("back")){
			dismiss();
		}
		else if(v.getTag().equals("reply")){
			publishComment();
		}
	}
	
	private void publishComment(){
		// The text is trimmed, so input made only of spaces counts as empty: an alert is shown and
		// no request is sent.
		String content = mEdit.getText().toString().trim();
		if(content.isEmpty()){
			Dialog dlg = new AlarmDialog(mContext, mContext.getResources().getString(R.string.please_input));
			dlg.show();
		}else{
			String urlStr = mUrlPrefix;
			urlStr += "postid=" + mPostId;
			try {
				// URLEncoder turns spaces into "+" and non-ASCII characters into percent-encoded
				// UTF-8 bytes, so "hi there" is sent as "hi+there".
				urlStr += "&content=" + URLEncoder.encode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "error when encoding : " + content);
			}
			urlStr += "&udid=" + Utils.getUdid();
			urlStr += "&network=" + Utils.getNetwork();
			urlStr += "&os_version=" + Utils.getOsVersion();
			urlStr += "&app_version=" + Utils.getAppVersion();
			urlStr += "&os_type=" + Utils.getOsType();
			urlStr += "&gps_x=" + Utils.getGPSX();
			urlStr += "&gps_y=" + Utils.getGPSY();
			// The target_udid and isreply=YES parameters are added together, and only when
			// setTarget gave a non-null value.
			if(targetUdid != null){
				urlStr += "&target_udid=" + targetUdid;
				urlStr += "&isreply=YES";
			}
			final String url = urlStr;
			RequestQueue mQueue = MurApplication.getQueue();
			mQueue.add(new JsonObjectRequest(Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.i(TAG, "response : " + response.toString());
							String result = "";
							String reason = "";
							try {
								// If either key is missing, the exception leaves the remaining
								// strings empty, so a reply without "result" counts as a success.
								result = response.getString("result");
								reason = response.getString("reason");
							} catch (JSONException e) {
							}
							if(result.equalsIgnoreCase("failure")){
								onPostDone(reason);
							}else{
								onPostDone(mContext.getResources().getString(R.string.post_success));
							}
							// The delegate receives the raw response whether the result was a
							// success or a failure. A network error does not call it.
							mDelegate.onValueChanged(response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.w(TAG, "create_comment error : " + error);
							onPostDone(mContext.getResources().getString(R.string.post_fail));
						}
					}));
			mQueue.start();
			// Volley delivers its callbacks on the main thread after this method returns, so
			// mProgressDialog is already set when onPostDone dismisses it.
			mProgressDialog = ProgressDialog.show(mContext, "Loading...", 
					mContext.getResources().getString(R.string.progress_content), true, false);
		}
	}
	
	/**
	 * mContext must be an Activity, because the cast is needed to call runOnUiThread.
	 */
	private void onPostDone(final String title){
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				Toast toast = Toast.makeText(mContext.getApplicationContext(), title, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				dismiss();
			}
		});
	}
}
