package com.soldadex.murmur.wxapi;

import android.content.Context;
import android.util.Log;

import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares posts to WeChat through its SDK; registerApp must run before the first share.
 */
public class WXUtils {
	private static final String TAG = "WXUtils";
	/**
	 * Null until registerApp runs. defaultShare uses it without a check.
	 */
	private static IWXAPI sApi;

	public static void registerApp(Context context) {
		// The application context is kept, since the api lives in a static and must not hold an
		// activity.
		sApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), Constants.WX_APPID, true);
		sApi.registerApp(Constants.WX_APPID);
	}

	/**
	 * Sends the post to a chat (isSession) or to the timeline: as a web page titled shortDesp when
	 * it has a url, else as its text. Returns whether WeChat took the request.
	 */
	public static boolean defaultShare(String longDesp, String url, String shortDesp, String postid,
			boolean isSession) {
		WXMediaMessage msg;
		if (Utils.isEmpty(url)) {
			// A text message carries longDesp only; shortDesp is not used.
			WXTextObject text = new WXTextObject(longDesp);
			msg = new WXMediaMessage(text);
		} else {
			WXWebpageObject page = new WXWebpageObject();
			page.webpageUrl = url;
			msg = new WXMediaMessage(page);
			msg.title = shortDesp;
		}
		msg.description = longDesp;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tags the request with its post, e.g. "post42", so a response can be
		// matched to it.
		req.transaction = "post" + postid;
		req.message = msg;
		req.scene = isSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		// True only means WeChat accepted the request, not that the user finished sharing.
		boolean sent = sApi.sendReq(req);
		Log.i(TAG, "share post " + postid + " to " + (isSession ? "session" : "timeline") + ": " + sent);
		return sent;
	}
}
