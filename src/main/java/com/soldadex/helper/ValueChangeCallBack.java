/*
 * Receives a changed value, such as DingCaiHelper's view-and-response array.
 */
package com.soldadex.helper;

public interface ValueChangeCallBack {
	public void onValueChanged(Object value);
}
