package com.sina.weibo.sdk.api.share;

import android.content.Intent;

/**
 * Stand-in for the Sina Weibo SDK's share API.
 */
public interface IWeiboShareAPI {
	public boolean registerApp();

	public boolean sendRequest(SendMultiMessageToWeiboRequest request);

	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
