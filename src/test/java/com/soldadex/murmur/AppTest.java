package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import backend.MurmurBackend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the job tests: a fresh backend stand-in for each test on one free port, which
 * murmur.host points the app at, and waits that idle the main looper until the app has its answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final int PORT = freePort();
	protected MurmurBackend backend;

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("murmur.host", "http://localhost:" + socket.getLocalPort() + "/");
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startBackend() throws Exception {
		backend = new MurmurBackend(PORT, "1.0", "http://localhost:" + PORT + "/download",
				new File("stubs/backend/places.json"));
		backend.start(5000, true);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Gives the device a GPS fix, as its location provider would. */
	static void fix(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out");
	}

	/** Waits until the list shows this many rows. */
	static void waitForRows(ListView list, int rows) {
		waitFor(() -> list.getAdapter() != null && rowCount(list) == rows);
	}

	static int rowCount(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view of row i of the list, as the adapter makes it. */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** Calls the backend stand-in directly, as another client would; path holds the query. */
	static JSONObject call(String path) throws Exception {
		URLConnection conn = new URL("http://localhost:" + PORT + "/" + path).openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Another user's post at the given place, made through the backend's create_post. */
	static String post(String udid, String content, double lat, double lon) throws Exception {
		return call("create_post?udid=" + udid + "&content=" + URLEncoder.encode(content, "UTF-8")
				+ "&initvalue=500&cityname=" + URLEncoder.encode("北京", "UTF-8") + "&gps_x=" + lat + "&gps_y="
				+ lon).getString("postid");
	}

	/** Pulls the list up from its last row, as a finger would, so that its footer refreshes. */
	static void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		list.setSelection(list.getAdapter().getCount() - 1 - list.getFooterViewsCount());
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		long t = SystemClock.uptimeMillis();
		int x = ptr.getWidth() / 2, y = ptr.getHeight() - 10;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, y - step * 40, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	/** Opens the activity the given one has just started, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
