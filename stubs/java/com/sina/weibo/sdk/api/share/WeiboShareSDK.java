package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Sina Weibo SDK and its client app, which can't be had here. The client takes a
 * text share and answers the sharing activity with a new intent (errCode 0), as the real client
 * does once the user has posted; the intent also carries the text it posted.
 */
public class WeiboShareSDK {
	public static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	public static final String EXTRA_TRANSACTION = "_weibo_transaction";
	public static final String EXTRA_TEXT = "_weibo_text";

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				// Always true here; the SDK checks for the Weibo client.
				return true;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				if (request.multiMessage == null || request.multiMessage.textObject == null) {
					return false;
				}
				Intent answer = new Intent(context, context.getClass());
				answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				answer.putExtra(EXTRA_ERRCODE, 0);
				answer.putExtra(EXTRA_TRANSACTION, request.transaction);
				answer.putExtra(EXTRA_TEXT, request.multiMessage.textObject.text);
				((Activity) context).startActivity(answer);
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 2);
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResponse(resp);
				return true;
			}
		};
	}
}
