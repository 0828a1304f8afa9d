package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo SDK's answer to a share: 0 success, 1 canceled, 2 failed.
 */
public class BaseResponse {
	public int errCode;
	public String transaction;
}
