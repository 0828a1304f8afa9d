package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the Sina Weibo SDK's authorization callbacks.
 */
public interface WeiboAuthListener {
	public void onComplete(Bundle values);

	public void onCancel();

	public void onWeiboException(WeiboException e);
}
