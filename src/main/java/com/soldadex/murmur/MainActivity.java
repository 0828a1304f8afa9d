/*
 * Shows a pull-to-refresh list of posts in one of three modes chosen by the VIEWID intent extra:
 * the default mixed feed, "mine", or "addr" for a single address passed as JSON in the "data"
 * extra. The mode picks the endpoint URL handed to RefreshHelper and sets up the navigation bar.
 * Only the default mode checks the app version, shows unread badges and offers buttons to other
 * screens. RefreshHelper reports back through the RefreshCallBack methods, which show and hide a
 * progress dialog and store unread counts in static Constants fields. On each resume, a location
 * update is sent when both GPS coordinates are non-zero.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soldadex.adapter.MurListAdapter;
import com.soldadex.detail.AddrActivity;
import com.soldadex.detail.DetailActivity;
import com.soldadex.detail.VersionDialog;
import com.soldadex.helper.RefreshCallBack;
import com.soldadex.helper.RefreshHelper;
import com.soldadex.murmur.wxapi.WXUtils;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements RefreshCallBack{

	/**
	 * The page size, sent as the count parameter of every list request.
	 */
	final int countPerPage = 15;
	

	/**
	 * The mode: "get_mixed_post" for the default feed, "mine" or "addr". Other methods compare
	 * against these strings.
	 */
	private String type = "get_mixed_post";
	private String mUrlPrefix = Constants.HOST;
	
	private MurListAdapter mAdapter;
	
	private RefreshHelper mRefreshHelper;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Stays -1 outside addr mode, yet it is still sent as addr_id=-1 in every list URL.
	 */
	private int mAddrId = -1;
	private String mAddrName = "";
	
	private String TAG = "MainActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		String viewID = getIntent().getStringExtra(Constants.VIEWID);
		// A missing extra is treated as the default feed.
		if(viewID == null){
			viewID = "";
		}
		if(viewID.equalsIgnoreCase("mine")){
			type = "mine";
			// Opening mine resets the unread post count, so the feed's badge hides the next time
			// updateHint runs on resume.
			Constants.unviewPost = 0;
		}
		if(viewID.equalsIgnoreCase("addr")){
			type = "addr";
			try {
				// On a JSONException the id stays -1 and the name stays empty, which leaves the
				// title blank.
				JSONObject item = new JSONObject(getIntent().getStringExtra("data"));
				mAddrId = item.getInt("id");
				mAddrName = item.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Only the default feed checks for a new version.
		if(type.equalsIgnoreCase("get_mixed_post")){
			checkVersion();
		}
		setupPullRefresh();
		// setupNaviBar runs after the address JSON has been parsed, because it uses mAddrName as
		// the title.
		setupNaviBar(viewID);
		
		WXUtils.registerApp(this);
		
		GuideDialog.show(this, "main");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// The static unread counts may have changed while another screen was open, so the badges
		// are redrawn on every resume.
		updateHint();
		
		NotificationManager notifMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMgr.cancel(Constants.NOTIF_ID);
		
		// The product is zero if either coordinate is zero, for example 0.0 × 30.5, and then no
		// update is sent.
		if(Utils.getGPSX() * Utils.getGPSY() != 0.0){
			RequestQueue mQueue = MurApplication.getQueue();
			String url = Constants.HOST + "update_user_location?";
			url += "gps_x=" + Utils.getGPSX();
			url += "&gps_y=" + Utils.getGPSY();
			url += "&udid=" + Utils.getUdid();
			url += "&network=" + Utils.getNetwork();
			url += "&os_version=" + Utils.getOsVersion();
			url += "&os_type=" + Utils.getOsType();
			url += "&app_version=" + Utils.getAppVersion();
			mQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d(TAG, "update_user_Location:" + response);
						}
					}, 
					new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}));
			// The reply is only logged, and errors are ignored.
			mQueue.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		super.onDestroy();
	}

	private void setupNaviBar(final String viewID){
		TextView title = (TextView)findViewById(R.id.textview_title);
		if(viewID.equalsIgnoreCase("mine")){
			title.setText(R.string.title_myin);
			title.setBackgroundDrawable(null);
		}
		else if(viewID.equalsIgnoreCase("addr")){
			title.setText(mAddrName);
			title.setBackgroundDrawable(null);
		}
		else{
			title.setBackgroundResource(R.drawable.mur);
		}
		
		Button leftBtn = (Button)findViewById(R.id.btn_left);
		// The default feed gets the notification button plus two buttons that open AddrActivity
		// and DetailActivity.
		if(!viewID.equalsIgnoreCase("mine") && !viewID.equalsIgnoreCase("addr")){
			leftBtn.setBackgroundResource(R.drawable.notif);
			Button two = (Button)findViewById(R.id.btn_two);
			two.setVisibility(View.VISIBLE);
			two.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					startActivity(new Intent(MainActivity.this, AddrActivity.class));
				}
			});
			Button three = (Button)findViewById(R.id.btn_three);
			three.setVisibility(View.VISIBLE);
			three.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					startActivity(new Intent(MainActivity.this, DetailActivity.class));
				}
			});
		}
		else{
			leftBtn.setBackgroundResource(R.drawable.white_backbtn);
		}
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// In mine or addr mode the left button goes back. In the default feed it opens
				// another MainActivity in mine mode.
				if(viewID.equalsIgnoreCase("mine") || viewID.equalsIgnoreCase("addr")){
					MainActivity.this.finish();
				}else{
					Intent intent = new Intent(MainActivity.this, MainActivity.class);
					intent.putExtra(Constants.VIEWID, "mine");
					MainActivity.this.startActivity(intent);
				}
				
			}
		});
		
		Button rightBtn = (Button)findViewById(R.id.btn_right);
		if(viewID.equalsIgnoreCase("mine") || viewID.equalsIgnoreCase("addr")){
			rightBtn.setVisibility(View.GONE);
		}else{
			rightBtn.setBackgroundResource(R.drawable.writepost);
			rightBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The result comes back through onActivityResult, which ignores this request
					// code and checks only the result code.
					startActivityForResult(new Intent(MainActivity.this, PostActivity.class), 0);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String result = null;
		// Only RESULT_OK with a "result" extra equal to "success" reloads the first page.
		switch (resultCode) {
		case RESULT_OK:
			Bundle extras = data.getExtras();
			if (extras != null) {
				result = extras.getString("result");
			}
			if (result != null) {
				if (result.equalsIgnoreCase("success")) {
					mRefreshHelper.refreshFirstPage();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void setupPullRefresh(){
		mAdapter = new MurListAdapter(this, null);
		mAdapter.changeType(type);
		mRefreshHelper = new RefreshHelper(this);
		// The endpoint follows the mode. For example, mine mode gives HOST +
		// "get_notif_post?count=15&udid=…".
		String urlStr = mUrlPrefix + "get_mixed_post?";
		if(type.equalsIgnoreCase("mine")){
			urlStr = mUrlPrefix + "get_notif_post?";
		}else if(type.equalsIgnoreCase("addr")){
			urlStr = mUrlPrefix + "get_addr_post?";
		}
		urlStr += "count=" + countPerPage;
		urlStr += "&udid=" + Utils.getUdid();
		urlStr += "&gps_x=" + Utils.getGPSX();
		urlStr += "&gps_y=" + Utils.getGPSY();
		urlStr += "&channel=" + Utils.getChannel();
		urlStr += "&addr_id=" + mAddrId;
		mRefreshHelper.setupPullRefresh(this, mAdapter, urlStr);
	}
	
	private void updateHint(){
		if(type.equalsIgnoreCase("get_mixed_post")){
			TextView myhint = (TextView)findViewById(R.id.onehint);
			// A count of zero hides the badge. A non-zero count is formatted by
			// Utils.getDisplayNo.
			if(Constants.unviewPost != 0){
				myhint.setVisibility(View.VISIBLE);
				myhint.setText(Utils.getDisplayNo(Constants.unviewPost));
			}else{
				myhint.setVisibility(View.GONE);
			}
			
			TextView msghint = (TextView)findViewById(R.id.threehint);
			if(Constants.unviewMsg != 0){
				msghint.setVisibility(View.VISIBLE);
				msghint.setText(Utils.getDisplayNo(Constants.unviewMsg));
			}else{
				msghint.setVisibility(View.GONE);
			}
		}
	}
	
	private void dismissDialog(){
		// Setting the dialog to null after dismissing it makes repeated calls do nothing.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}

	@Override
	public void onRefreshCallBack(JSONObject response) {
		dismissDialog();
		// Defaults to "YES", so a reply without the key shows no "no nearby" toast.
		String isNearbyExist = "YES";
		JSONObject unview;
		// The first missing key stops the rest of the parsing. isnearbyexist is read first, so its
		// value survives when "unview" is missing.
		try {
			isNearbyExist = response.getString("isnearbyexist");
			unview = response.getJSONObject("unview");
			if(type.equalsIgnoreCase("get_mixed_post")){
				Constants.unviewPost = unview.getInt("post");
				Constants.unviewMsg = unview.getInt("msg");
				updateHint();
			}else{
				if(type.equalsIgnoreCase("mine")){
					// When there are no notifications, the empty-state view is shown. Nothing here
					// hides it again.
					int total = response.getInt("items");
					if(total == 0){
						findViewById(R.id.nonoti_view).setVisibility(View.VISIBLE);
					}
				}
				
			}
		} catch (JSONException e) {
		}
		
		if(isNearbyExist.equalsIgnoreCase("NO")){
			Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.nonearby), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onRefreshBegin() {
		// Each refresh replaces the field with a new indeterminate progress dialog that the user
		// cannot cancel.
		mProgressDialog = ProgressDialog.show(this, "Loading...", 
				this.getResources().getString(R.string.progress_main), true, false);
	}

	@Override
	public void onRefreshFailed() {
		dismissDialog();
		Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.dingcai_fail), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private void checkVersion(){
		String url = Constants.HOST + "app_info?type=" + Utils.getOsType();
		RequestQueue mQueue = MurApplication.getQueue();
		mQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							String curV = response.getString("version");
							// Any difference from the installed version shows the dialog, not only
							// a higher one. The comparison ignores case.
							if(!curV.equalsIgnoreCase(Utils.getAppVersion())){
								String urlStr = response.getString("url");
								VersionDialog dialog = new VersionDialog(MainActivity.this, curV, urlStr);
								dialog.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}));
		mQueue.start();
	}
}
