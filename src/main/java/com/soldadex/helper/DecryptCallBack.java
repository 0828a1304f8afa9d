package com.soldadex.helper;

import android.view.View;

/**
 * Receives decrypted text together with the view and message it belongs to.
 */
public interface DecryptCallBack {
	public void onDecrypted(String clearText, View view, Object message);
}
