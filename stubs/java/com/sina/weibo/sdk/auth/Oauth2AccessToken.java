package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the Sina Weibo SDK's token: valid while it has a token and has not expired.
 */
public class Oauth2AccessToken {
	private String mToken = "";
	private long mExpiresTime = 0;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (values != null) {
			token.mToken = values.getString("access_token", "");
			long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
			token.mExpiresTime = System.currentTimeMillis() + expiresIn * 1000;
		}
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}
}
