/*
 * Checks that the splash screen shows the launch drawable as its first content view, then finishes
 * by itself after starting MainActivity.
 */
package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

	@Test
	public void splashShowsLaunchImageThenOpensMain() throws Exception {
		LauchActivity splash = Robolectric.setupActivity(LauchActivity.class);
		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		ImageView image = (ImageView) content.getChildAt(0);
		assertEquals(R.drawable.launch, shadowOf(image.getDrawable()).getCreatedFromResId());

		// Idles the looper, for up to ten seconds, until the splash finishes; follow then checks
		// that the started activity is MainActivity.
		waitFor(() -> splash.isFinishing());
		follow(splash, MainActivity.class);
	}
}
