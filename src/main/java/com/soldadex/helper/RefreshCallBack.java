package com.soldadex.helper;

import org.json.JSONObject;

/**
 * Notifies a screen when RefreshHelper starts loading, gets data, or fails.
 */
public interface RefreshCallBack {
	public void onRefreshBegin();
	public void onRefreshCallBack(JSONObject response);
	public void onRefreshFailed();
}
