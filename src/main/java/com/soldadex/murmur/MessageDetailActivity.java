/*
 * Shows one received message, passed in as a JSON string under the "data" extra, and lets the user
 * go back or reply to it. onCreate parses the JSON into mData, and setupViews copies its fields
 * into member fields and views. replyMsg later reads the post and message ids set there, plus the
 * author udid. When the activity is destroyed, viewDone sends a GET to view_msg with the device
 * udid and the message id, and it only logs the answer.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.soldadex.utils.Constants;
import com.soldadex.utils.LruImageCache;
import com.soldadex.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Fallback coordinates, used for the city lookup when the JSON has no gps_x or gps_y.
	 */
	private double mGpsX = 39.9790189;
	private double mGpsY = 116.3027809;
	private JSONObject mData;
	private String mPostId;
    private String TAG = "MessageDialog";
    
    /**
     * Set from msg_id in setupViews and used both as the reply target and in the mark-as-read
     * request.
     */
    private String mTargetMsgId = "";

    private String mUrlPrefix = Constants.HOST + "view_msg?";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    String dataStr = this.getIntent().getStringExtra("data");
	    try {
			mData = new JSONObject(dataStr);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    setContentView(R.layout.message_dialog);
	    setupViews();
	}
	
    @Override
    protected void onDestroy() {
    	// Marks the message read on every destroy, however the activity ends.
    	viewDone();
    	super.onDestroy();
    }

	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	private void setupViews() {
	    TextView content = (TextView) findViewById(R.id.target_content);
	    
	    String isReply = "NO";
	    String targetStr = "...";
	    String contentStr = "...";
	    int avatar_index = -1;
	    String nameStr = "无名氏";
	    // Fields are read in order, and the first missing or mistyped key aborts the rest, so
	    // later locals and fields keep their defaults. For example, without gps_y the post id,
	    // avatar, name and msg_id are never read.
	    try {
	    	isReply = mData.getString("isreply");
	    	targetStr = mData.getString("target_content");
	    	contentStr = mData.getString("content");
	    	mGpsX = mData.getDouble("gps_x");
	    	mGpsY = mData.getDouble("gps_y");
	    	mPostId = mData.getString("post_id");
	    	avatar_index = mData.getInt("avatar_index");
	    	nameStr = mData.getString("name");
	    	mTargetMsgId = mData.getString("msg_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    // Any value other than "NO" (in any case) counts as a reply and shows the quoted target
	    // text under the localized reply label.
	    if (isReply.equalsIgnoreCase("NO")) {
	    	content.setVisibility(View.GONE);
	    
	    } else {
	    	content.setVisibility(View.VISIBLE);
	    	content.setText(getResources().getString(R.string.reply) + "：\n" + targetStr);	    	
	    }
	    
	    TextView name = (TextView) findViewById(R.id.name);
	    name.setText(nameStr);
	    
	    TextView addr = (TextView) findViewById(R.id.addr);
	    addr.setText("@" + Utils.getCityFromGPS(this, mGpsX, mGpsY));
	    
	    TextView reply = (TextView) findViewById(R.id.content);
	    
	    // Shows at most ten characters. A 12-character message becomes its first 10 characters
	    // plus "...", and one of exactly 10 characters also gets "..." appended.
	    if (contentStr.length() >= 10) {
	    	contentStr = contentStr.substring(0, 10) + "...";
	    }
	    reply.setText(contentStr);
	    
	    Button backBtn = (Button) findViewById(R.id.back_btn);
	    // The tags let the single onClick below tell the two buttons apart.
	    backBtn.setTag("back");
	    Button replyBtn = (Button) findViewById(R.id.reply_btn);
	    replyBtn.setTag("reply");
	    
	    backBtn.setOnClickListener(this);
	    replyBtn.setOnClickListener(this);

		// The index stays -1 when avatar_index was missing or an earlier key failed, and then no
		// avatar is loaded.
		if (avatar_index != -1) {
		    NetworkImageView networkImageView = (NetworkImageView) findViewById(R.id.avatar);
		    String imgURL = "http://assets.example/media/soldadex/avatar/Archive/" + avatar_index + ".png";
		    LruImageCache lruImageCache = LruImageCache.instance();
	        // Uses the app-wide Volley queue and the shared LruImageCache. The grayline drawable
	        // shows while the image loads and when it fails.
	        ImageLoader imageLoader = new ImageLoader(MurApplication.getQueue(), lruImageCache);
	        networkImageView.setDefaultImageResId(R.drawable.grayline);
	        networkImageView.setErrorImageResId(R.drawable.grayline);
	        networkImageView.setImageUrl(imgURL, imageLoader);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getTag().equals("back")) {
			finish();
			
		} else if (v.getTag().equals("reply")) {
			replyMsg();
		}
	}
	
	private void replyMsg() {
		String receiverUdid = "";
		try {
			// A missing authorudid is logged, and the dialog is then given an empty receiver.
			receiverUdid = mData.getString("authorudid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SendMsgDialog dialog = new SendMsgDialog(this);
		dialog.setReceiver(receiverUdid);
		dialog.setPostId(mPostId);
		dialog.setTarget(mTargetMsgId);
		dialog.show();
	}

    // 标记消息为已阅读
    private void viewDone() {
    	RequestQueue mQueue = MurApplication.getQueue();

		String url = mUrlPrefix + "udid=" + Utils.getUdid() + "&msg_id=" + mTargetMsgId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "response : " + response.toString());
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        Log.w(TAG, "view msg error : " + response);
                    }
                });
        mQueue.add(request);
        mQueue.start();
    }
}
