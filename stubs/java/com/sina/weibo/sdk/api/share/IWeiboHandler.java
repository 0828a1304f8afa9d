package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo SDK's callbacks.
 */
public interface IWeiboHandler {
	public interface Response {
		public void onResponse(BaseResponse baseResp);
	}
}
