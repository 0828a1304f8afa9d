/*
 * Shows a paged, pull-to-refresh list of places near the device, loaded by RefreshHelper into an
 * AddrsAdapter that starts with no data. The activity is RefreshHelper's callback. Each load opens
 * a modal progress dialog, and either the answer or a failure dismisses it. A failure also shows a
 * centred toast. The query carries the page size, the device udid and the last GPS fix from Utils.
 */
package com.soldadex.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.soldadex.adapter.AddrsAdapter;
import com.soldadex.helper.RefreshCallBack;
import com.soldadex.helper.RefreshHelper;
import com.soldadex.murmur.R;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * List of places; a row opens the main feed in "addr" mode for that place.
 */
public class AddrActivity extends Activity implements RefreshCallBack {
	private ProgressDialog mProgressDialog;
	private String mUrlPrefix = Constants.HOST + "get_addr_list?";
	/**
	 * Page size, sent as count.
	 */
	private int countPerPage = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addrs);

		TextView title = (TextView) findViewById(R.id.textview_title);
		title.setText(R.string.checkaddr);
		Button left = (Button) findViewById(R.id.btn_left);
		left.setBackgroundResource(R.drawable.white_backbtn);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

		// The fix is read here, once, at creation; with no fix yet, Utils gives 0.0 for both
		// coordinates.
		String url = mUrlPrefix;
		url += "count=" + countPerPage;
		url += "&udid=" + Utils.getUdid();
		url += "&gps_x=" + Utils.getGPSX();
		url += "&gps_y=" + Utils.getGPSY();
		new RefreshHelper(this).setupPullRefresh(this, new AddrsAdapter(this, null), url);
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

	@Override
	protected void onDestroy() {
		// Closes a loading dialog that is still open before the activity goes, so it is not left
		// attached to a destroyed window.
		dismissDialog();
		super.onDestroy();
	}

	private void dismissDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Nulled so that a later dismiss, from a callback or from onDestroy, does nothing.
			mProgressDialog = null;
		}
	}

	@Override
	public void onRefreshBegin() {
		// The last argument makes the dialog not cancelable, so the user can't back out of a load;
		// only the callbacks below close it.
		mProgressDialog = ProgressDialog.show(this, "Loading...",
				getResources().getString(R.string.progress_main), true, false);
	}

	@Override
	public void onRefreshCallBack(JSONObject response) {
		dismissDialog();
	}

	@Override
	public void onRefreshFailed() {
		dismissDialog();
		Toast toast = Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.dingcai_fail), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
