package com.soldadex.adapter;

import android.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * A list adapter fed by RefreshHelper: setData takes the first page, appendData each next one.
 */
public abstract class AbstractAdapter extends BaseAdapter {
	/**
	 * Must keep the rows already held and add this page after them.
	 */
	public abstract void setData(JSONObject data);

	public abstract void appendData(JSONObject data);
}
