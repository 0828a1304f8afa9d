package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's manager, which can't be had here: setting it up and starting it
 * always succeed, as the map views are stand-ins too.
 */
public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(Object listener) {
		return true;
	}

	public boolean start() {
		return true;
	}
}
