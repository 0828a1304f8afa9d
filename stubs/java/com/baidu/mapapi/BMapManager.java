package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's manager, which can't be had here: it only records that it was
 * set up and started.
 */
public class BMapManager {
	private boolean mStarted = false;

	public BMapManager(Context context) {
	}

	public boolean init(Object listener) {
		return true;
	}

	public boolean start() {
		mStarted = true;
		return mStarted;
	}
}
