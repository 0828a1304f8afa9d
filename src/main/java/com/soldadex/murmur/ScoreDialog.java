/*
 * A rating dialog: the user picks a score from a radio group and confirm sends it as a comment
 * through a GET request to the create_comment endpoint on the shared request queue. Before
 * sending, the item's share fields are passed to WXUtils.defaultShare when all of them can be
 * read. The outcome is shown as a centred toast that also closes the dialog. A reply from the
 * server also posts COMMENT_CHANGED to the handler given by setHandler, so setHandler must be
 * called before confirm, and the context must be an Activity because results are posted through
 * runOnUiThread.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soldadex.adapter.MurListAdapter;
import com.soldadex.murmur.wxapi.WXUtils;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDialog extends Dialog implements View.OnClickListener {
	private String TAG = "ScoreDialog";
	/**
	 * Score text sent when the user confirms without the radio group reporting a change;
	 * afterwards it holds the text of the last checked button.
	 */
	private String mContent = "1分";
	private JSONObject mItem;
	private String mUrlPrefix = Constants.HOST + "create_comment?";
	private ProgressDialog mProgressDialog = null;
	private Context mContext;
	private Handler mHandler;

	public ScoreDialog(Context context, JSONObject item) {
		super(context, R.style.add_dialog);
		mContext = context;
		mItem = item;
	}

	/**
	 * Read only inside the success listener, where a COMMENT_CHANGED message is posted to it.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_dialog);
		setupViews();
	}

	private void setupViews() {
		RadioGroup group = (RadioGroup) findViewById(R.id.group);
		// Keeps mContent equal to the label of the checked button, so the label text itself, not
		// an id, becomes the comment content.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton btn = (RadioButton) findViewById(checkedId);
				mContent = (String) btn.getText();
			}
		});
		Button btnConfirm = (Button) findViewById(R.id.btn_two);
		btnConfirm.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.btn_one);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		publishComment();
	}

	private void publishComment() {
		String url = mUrlPrefix;
		String postId = null;
		String attachUrl = null;
		// A missing "postid" is only printed; postId then stays null and is appended as is below.
		try {
			postId = mItem.getString("postid");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// Reads in order stop at the first missing key and the share is skipped without logging.
		// For example, if "attachtext1" exists but "attachtext2" does not, attachUrl is already
		// set, so no progress dialog appears below even though nothing was shared.
		try {
			attachUrl = mItem.getString("attachtext1");
			String shortDesp = mItem.getString("attachtext2");
			String longDesp = mItem.getString("content");
			if (attachUrl != null) {
				// Passes false as the last argument, the same value ShareDialog uses for its
				// pengyouquan button.
				WXUtils.defaultShare(longDesp, attachUrl, shortDesp, postId,
						false);
			}
		} catch (JSONException e) {
		}
		url += ("postid=" + postId);

		try {
			// Only the score text is URL-encoded, since it can hold non-ASCII characters; if
			// encoding throws, the content parameter is left out of the URL entirely.
			url += ("&content=" + URLEncoder.encode(mContent, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "error when encoding : " + mContent);
		}
		url += ("&udid=" + Utils.getUdid());
		url += ("&network=" + Utils.getNetwork());
		url += ("&os_version=" + Utils.getOsVersion());
		url += ("&app_version=" + Utils.getAppVersion());
		url += ("&os_type=" + Utils.getOsType());
		url += ("&gps_x=" + Utils.getGPSX());
		url += ("&gps_y=" + Utils.getGPSY());
		RequestQueue mQueue = MurApplication.getQueue();
		mQueue.add(new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i(TAG, "response : " + response.toString());
						// Defaults stay in place when a key is missing: a reply without "result"
						// counts as success, and a "failure" reply without "reason" shows an empty
						// toast.
						String result = "";
						String reason = "";
						try {
							result = response.getString("result");
							reason = response.getString("reason");
						} catch (JSONException e) {
						}
						// The comparison ignores case, so "FAILURE" and "Failure" also take the
						// failure branch; any other value counts as success.
						if (result.equalsIgnoreCase("failure")) {
							onPostDone(reason);
						} else {
							onPostDone(mContext.getResources().getString(
									R.string.score_success));
						}
						// Posted for failure and success replies alike, but not from the error
						// listener below.
						android.os.Message msg = android.os.Message.obtain(
								mHandler, MurListAdapter.COMMENT_CHANGED,
								"commented");
						mHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w(TAG, "create_comment error : " + error);
						// Network or parse errors show the generic failure text, and the handler
						// is not notified.
						onPostDone(mContext.getResources().getString(
								R.string.post_fail));
					}
				}));
		mQueue.start();

		// The progress dialog appears only when "attachtext1" could not be read, so whenever the
		// share path ran, the request proceeds with no spinner.
		if (attachUrl == null) {
			mProgressDialog = ProgressDialog.show(mContext, "Loading...",
					mContext.getResources().getString(R.string.progress_content),
					true, false);
		}
	}

	/**
	 * Hops to the UI thread before touching views; dismissing this dialog here means every reply
	 * or error closes it.
	 */
	private void onPostDone(final String title) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					// Clearing the field keeps a later call from dismissing the same progress
					// dialog twice.
					mProgressDialog = null;
				}
				Toast toast = Toast.makeText(mContext.getApplicationContext(),
						title, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				dismiss();
			}
		});
	}
}
