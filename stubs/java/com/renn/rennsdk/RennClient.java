package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Renren client SDK, which can't be had here. No Renren account is on this
 * device, so login reports a cancel, unless a caller has signed in with setAccessToken.
 */
public class RennClient {
	private static RennClient sInstance;
	private LoginListener mLoginListener;
	private String mAccessToken;
	private RennService mService = new RennService(this);

	public interface LoginListener {
		public void onLoginSuccess();

		public void onLoginCanceled();
	}

	public static synchronized RennClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RennClient();
		}
		return sInstance;
	}

	public void init(String appId, String apiKey, String secretKey) {
	}

	public void setScope(String scope) {
	}

	public void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public boolean isLogin() {
		return mAccessToken != null;
	}

	public void login(Activity activity) {
		if (mLoginListener == null) {
			return;
		}
		if (isLogin()) {
			mLoginListener.onLoginSuccess();
		} else {
			mLoginListener.onLoginCanceled();
		}
	}

	public RennService getRennService() {
		return mService;
	}
}
