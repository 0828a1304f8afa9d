/*
 * Shows the user's private message list in a pull-to-refresh list that RefreshHelper drives, and
 * reacts to its three callbacks. onRefreshBegin opens a blocking progress dialog.
 * onRefreshCallBack and onRefreshFailed both close it; the first hides the empty-list view when
 * the reply reports items, and the second shows a toast. The dialog field is the only state the
 * callbacks share, and dismissDialog also runs from onDestroy.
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

import com.soldadex.adapter.MessageListAdapter;
import com.soldadex.helper.RefreshCallBack;
import com.soldadex.helper.RefreshHelper;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements RefreshCallBack {

	private ProgressDialog mProgressDialog = null;
	
	private RefreshHelper mRefreshHelper = null;
	/**
	 * The request URL is built once in setupPullRefresh from this prefix, the page size and the
	 * device udid.
	 */
	private String mUrlPrefix = Constants.HOST + "get_msg?";
	private int countPerPage = 15;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.message);
	    setupNaviBar();
	    setupPullRefresh();
	    
	    GuideDialog.show(this, "msg");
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
    	// Dismissed before super.onDestroy so that no dialog window outlives the activity.
    	dismissDialog();
    	super.onDestroy();
    }
    
	private void setupNaviBar() {
		TextView title = (TextView) findViewById(R.id.textview_title);
		title.setText(R.string.title_privatemsg);
		
        Button left = (Button) findViewById(R.id.btn_left);
        left.setBackgroundResource(R.drawable.white_backbtn);
        left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        Button right = (Button) findViewById(R.id.btn_right);
        right.setVisibility(View.INVISIBLE);
	}
	
    private void setupPullRefresh() {
    	MessageListAdapter adapter = new MessageListAdapter(this, null);
    	
        mRefreshHelper = new RefreshHelper(this);
        
        // With a page size of 15, the URL becomes HOST + "get_msg?count=15&udid=" followed by the
        // udid.
        String urlStr = mUrlPrefix;
        urlStr += "count=" + countPerPage;
        urlStr += ("&udid=" + Utils.getUdid());
        
        mRefreshHelper.setupPullRefresh(this, adapter, urlStr);
    }
    
    private void dismissDialog() {
    	// Runs on the UI thread whichever thread calls it. Clearing the field makes any later call
    	// do nothing.
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
    	});
    }

	@Override
	public void onRefreshCallBack(JSONObject response) {
		dismissDialog();
		
		try {
			// A missing items key throws and is only logged. A zero or missing count leaves the
			// empty view as it is, and nothing here shows that view again.
			if (response.getInt("items") != 0) {
				findViewById(R.id.nomsg_view).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefreshBegin() {
    	// The dialog is indeterminate and not cancelable, so the user cannot back out of it. It
    	// stays up until a result callback, a failure callback or onDestroy dismisses it.
    	mProgressDialog = ProgressDialog.show(this, "Loading...", 
    			getResources().getString(R.string.progress_main), true, false);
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
