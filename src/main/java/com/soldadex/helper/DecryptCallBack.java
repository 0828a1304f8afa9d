package com.soldadex.helper;

import android.view.View;

/**
 * Receives the key the user entered together with the view and item it was asked for.
 */
public interface DecryptCallBack {
	public void onDecrypted(String key, View view, Object item);
}
