/*
 * Lists unviewed items. onCreate reuses the message layout, hides its empty-state view and gives
 * RefreshHelper a fixed get_unview_list URL together with an UnviewListAdapter created with null
 * data. Through RefreshCallBack the helper calls onRefreshBegin, then either onRefreshCallBack or
 * onRefreshFailed. The first shows a non-cancelable progress dialog and the other two dismiss it,
 * so begin must come before either result.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.soldadex.adapter.UnviewListAdapter;
import com.soldadex.helper.RefreshCallBack;
import com.soldadex.helper.RefreshHelper;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class UnviewActivity extends Activity implements RefreshCallBack {
	private RefreshHelper mRefreshHelper;
	private String mUrlPrefix = Constants.HOST + "get_unview_list?";
	private ProgressDialog mProgressDialog;
	/**
	 * Sent as the count parameter, so each request asks for up to 50 entries.
	 */
	private int countPerPage = 50;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		// The shared message layout's empty-state view is hidden from the start.
		findViewById(R.id.nomsg_view).setVisibility(View.GONE);
		setupNaviBar();
		setupPullRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setupNaviBar() {
		TextView tv = (TextView) findViewById(R.id.textview_title);
		tv.setText(R.string.title_unview);
		Button leftBtn = (Button) findViewById(R.id.btn_left);
		leftBtn.setBackgroundResource(R.drawable.green_backbtn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UnviewActivity.this.finish();
			}
		});
		Button rightBtn = (Button) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.INVISIBLE);
	}

	private void setupPullRefresh() {
		UnviewListAdapter adapter = new UnviewListAdapter(this, null);
		mRefreshHelper = new RefreshHelper(this);
		mRefreshHelper.setHeader(false);
		String url = mUrlPrefix;
		// The URL is built once here, so the device id and GPS values are fixed at creation time
		// for every refresh RefreshHelper makes.
		url += "count=" + countPerPage;
		url += "&udid=" + Utils.getUdid();
		url += "&gps_x=" + Utils.getGPSX();
		url += "&gps_y=" + Utils.getGPSY();
		mRefreshHelper.setupPullRefresh(this, adapter, url);
	}

	@Override
	public void onRefreshCallBack(JSONObject response) {
		// The reply is not read here; it only ends the progress shown by onRefreshBegin.
		mProgressDialog.dismiss();
	}

	@Override
	public void onRefreshBegin() {
		// Assigned on every refresh start, so each begin must be followed by one of the two result
		// callbacks that dismiss it.
		mProgressDialog = ProgressDialog.show(this, "Loading...", getResources().getString(R.string.progress_main),
				true, false);
	}

	@Override
	public void onRefreshFailed() {
		// Closes the progress dialog, then shows a long, centred failure toast.
		mProgressDialog.dismiss();
		Toast toast = Toast.makeText(getApplicationContext(), getResources()
				.getString(R.string.dingcai_fail),
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
