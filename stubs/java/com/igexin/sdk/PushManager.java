package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK, which can't be had here: it starts the push service and
 * receives nothing.
 */
public class PushManager {
	private static PushManager sInstance = new PushManager();

	public static PushManager getInstance() {
		return sInstance;
	}

	public void initialize(Context context) {
		context.startService(new android.content.Intent(context, PushService.class));
	}
}
