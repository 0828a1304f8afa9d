/*
 * Shows a toast at the given gravity with no offset, made on the application context rather than
 * the caller's.
 */
package com.soldadex.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	public static void showSimple(Context context, String text, int duration, int gravity) {
		Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}
}
