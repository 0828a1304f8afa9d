package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Sina Weibo SDK's single sign-on, which can't be had here: authorize asks the
 * Weibo client for a token with startActivityForResult, and authorizeCallBack hands the client's
 * answer to the listener (its extras on success, a cancel otherwise, or when no client is there).
 */
public class SsoHandler {
	public static final String ACTION_SSO = "com.sina.weibo.action.SSO";
	public static final int REQUEST_CODE_SSO = 32973;
	private Activity mActivity;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		mActivity = activity;
	}

	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		try {
			// Unlike the SDK, no app key or scope goes to the client.
			mActivity.startActivityForResult(new Intent(ACTION_SSO), REQUEST_CODE_SSO);
		} catch (ActivityNotFoundException e) {
			listener.onCancel();
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO || mListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			mListener.onComplete(data.getExtras());
		} else {
			mListener.onCancel();
		}
	}
}
