package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK's message; only its text part is sent here.
 */
public class WeiboMultiMessage {
	public TextObject textObject;
}
