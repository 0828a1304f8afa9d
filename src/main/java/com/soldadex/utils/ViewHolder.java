package com.soldadex.utils;

/**
 * View tag pairing an action key with its arguments.
 */
public class ViewHolder {
	/**
	 * The reader casts value by key; nothing here checks that they match.
	 */
	public int key;
	public Object value;

	public ViewHolder() {
	}

	public ViewHolder(int key, Object value) {
		this.key = key;
		this.value = value;
	}
}
