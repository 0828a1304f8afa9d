package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stand-in for the Sina Weibo SDK's app settings for authorization.
 */
public class WeiboAuth {
	String mAppKey;

	/**
	 * Unlike the SDK, the redirect URL and scope are dropped.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		mAppKey = appKey;
	}
}
