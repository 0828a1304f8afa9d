/*
 * Three steps depend on one another: the location, the waits and the reads. The GPS fix goes in
 * before any activity is built. The main activity is built from the intent that the splash
 * recorded. Then the view tree is read only after idle() has pumped the main looper enough times.
 * Each idle() moves Robolectric's paused looper clock forward and also sleeps for real time, so
 * work on other threads can post its results back. Printed views go through text(), so views that
 * are switched off show up in the output.
 */
package com.soldadex.murmur;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, against the backend at murmur.host (see README):
 * gives the device a GPS fix (murmur.gps, "lat,lon"), launches the launcher activity, follows the
 * splash to the main feed, prints what the screen shows and writes target/main-screen.png.
 * Not one of the tests: mvn -B test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// The fallback is used when murmur.gps is unset. A value with no comma leaves gps with one
		// element, and gps[1] then throws ArrayIndexOutOfBoundsException.
		String[] gps = System.getProperty("murmur.gps", "39.9926,116.3379").split(",");
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(Double.parseDouble(gps[0]));
		loc.setLongitude(Double.parseDouble(gps[1]));
		loc.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		// This runs before the launcher activity is built, so the fix is already in the
		// LocationManager when the app first looks.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);

		// This gives the manifest's launcher entry. It is built as LauchActivity, so the launcher
		// must be that class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LauchActivity splash = Robolectric.buildActivity(LauchActivity.class, launch).setup().get();
		// There is no cap here. The loop ends only when the splash calls finish().
		while (!splash.isFinishing()) {
			idle();
		}
		// Robolectric records activities that are started but does not launch them, so the
		// splash's intent is built into MainActivity by hand.
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// This waits up to 500 idles, about 10 s of real sleep, until a toast shows or the adapter
		// holds a real row. With 1 header and 1 footer, a count of 2 keeps waiting and a count of
		// 3 stops.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null
				&& list.getAdapter().getCount() <= list.getHeaderViewsCount() + list.getFooterViewsCount(); i++) {
			idle();
		}
		// These 50 more idles let work that was queued after the first rows arrive run before the
		// screen is read.
		for (int i = 0; i < 50; i++) {
			idle();
		}

		System.out.println("title: " + text(main.findViewById(R.id.textview_title)));
		System.out.println("mine badge: " + text(main.findViewById(R.id.onehint)));
		System.out.println("message badge: " + text(main.findViewById(R.id.threehint)));
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// With a count of 5, one header and one footer, this gives 3 post rows.
		int rows = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		for (int i = 0; i < rows; i++) {
			// Adapter positions start with the headers, so row i is at i plus the header count. A
			// null convertView makes a fresh row.
			View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
			System.out.println("row " + (i + 1) + ": " + text(row.findViewById(R.id.content)) + " | "
					+ text(row.findViewById(R.id.name)) + " | " + text(row.findViewById(R.id.distance)) + " | "
					+ text(row.findViewById(R.id.time)) + " | ding " + text(row.findViewById(R.id.ding_count))
					+ " cai " + text(row.findViewById(R.id.cai_count)) + " comments "
					+ text(row.findViewById(R.id.comment_count)));
		}

		View root = main.getWindow().getDecorView();
		// createBitmap throws if the laid-out decor view has zero width or height. The class's
		// NATIVE graphics mode is what makes draw() paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so Android ignores the quality of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/main-screen.png");
	}

	/**
	 * This throws NullPointerException if the layout has no such id, and ClassCastException for a
	 * view that is not a TextView. Views that are INVISIBLE or GONE print as "(hidden)".
	 */
	private static String text(View view) {
		TextView text = (TextView) view;
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "(hidden)";
	}

	/**
	 * Each call advances the main looper's clock by 20 ms, running tasks that are due. It then
	 * sleeps 20 ms of real time for background threads.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Thread.sleep(20);
	}
}
