package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.MurmurBackend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the job tests: a fresh backend stand-in for each test on one free port, which
 * murmur.host points the app at, and waits that idle the main looper until the app has its answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Picked once per run. Constants.HOST reads murmur.host when it loads, so the port can't
	 * change between tests.
	 */
	static final int PORT = freePort();
	protected MurmurBackend backend;

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			// The property is set before any app class loads Constants. The socket closes again,
			// so the backend can bind this port.
			System.setProperty("murmur.host", "http://localhost:" + socket.getLocalPort() + "/");
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startBackend() throws Exception {
		startBackend("1.0");
	}

	/** A fresh backend stand-in whose app_info answers the given version. */
	protected void startBackend(String version) throws Exception {
		// The download url is what VersionDialog opens when the version is newer.
		backend = new MurmurBackend(PORT, version, "http://localhost:" + PORT + "/download",
				new File("stubs/backend/places.json"));
		backend.start(5000, true);
	}

	/** Each test starts without a fix, whatever fix an earlier test left in the app's statics. */
	@Before
	public void noFix() {
		// A fix at 0, 0 is what Utils reads as no location.
		fix(0, 0);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Fix times only grow, so each fix is newer than the one before it.
	 */
	private static long fixTime = System.currentTimeMillis();

	/** Gives the device a GPS fix, as its location provider would, a minute after the last one. */
	static void fix(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// Each fix is a minute after the last. Elapsed realtime is the same instant in
		// nanoseconds.
		loc.setTime(fixTime += 60000);
		loc.setElapsedRealtimeNanos(fixTime * 1000000);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		// Idling delivers the fix to the app's listeners before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		// 500 rounds of 20 ms looper time plus 20 ms real sleep give ten seconds of each. The real
		// sleep lets the backend thread answer.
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
		// The list's adapter counts header and footer views too, so they are taken off.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view of row i of the list, as the adapter makes it. */
	static View row(ListView list, int i) {
		// Offset by the headers, since the list's adapter counts them before the rows.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** Calls the backend stand-in directly, as another client would; path holds the query. */
	static JSONObject call(String path) throws Exception {
		// A plain GET to the same port, not through the app.
		URLConnection conn = new URL("http://localhost:" + PORT + "/" + path).openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Another user's post at the given place, made through the backend's create_post. */
	static String post(String udid, String content, double lat, double lon) throws Exception {
		// Only the content and city are url-encoded. The doubles go as Java prints them, e.g.
		// 39.993.
		return call("create_post?udid=" + udid + "&content=" + URLEncoder.encode(content, "UTF-8")
				+ "&initvalue=500&cityname=" + URLEncoder.encode("北京", "UTF-8") + "&gps_x=" + lat + "&gps_y="
				+ lon).getString("postid");
	}

	/**
	 * The feed list of a screen, once this screen's own answer is in: its loading dialog, which
	 * the answer or the failure dismisses, is gone and no pull is running. A toast of an earlier
	 * step can't end the wait.
	 */
	static ListView feed(Activity activity) {
		PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		// Only this activity's dialogs count. A ProgressDialog wraps its context, so the base
		// context is compared.
		waitFor(() -> !ptr.isRefreshing() && ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog
				instanceof ProgressDialog && dialog.isShowing()
				&& ((ContextWrapper) dialog.getContext()).getBaseContext() == activity));
		return ptr.getRefreshableView();
	}

	/** Another user's post with a picture, sent as multipart create_post like the app does. */
	static String postPicture(String udid, String content) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + PORT + "/create_post")
				.openConnection();
		conn.setDoOutput(true);
		// PART separates the fields. Each part ends in CRLF, and the last boundary gets a trailing
		// "--".
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=PART");
		String field = "--PART\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n";
		try (OutputStream out = conn.getOutputStream()) {
			out.write((String.format(field, "udid", udid) + String.format(field, "content", content)
					+ String.format(field, "initvalue", "500") + "--PART\r\nContent-Disposition: form-data; "
					+ "name=\"originimage\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
			// The launch image from the sources serves as the picture. The path is relative to the
			// working directory.
			out.write(Files.readAllBytes(Paths.get("src/main/res/drawable/launch.png")));
			out.write("\r\n--PART--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("postid");
		}
	}

	/** Pulls the list as a finger would: up from its last row (footer) or down from its first (header). */
	static void pull(Activity activity, boolean up) {
		PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		ListView list = ptr.getRefreshableView();
		// Selecting the last row or the first puts the list at the edge the pull starts from. The
		// measure and layout below apply the selection.
		list.setSelection(up ? list.getAdapter().getCount() - 1 - list.getFooterViewsCount() : 0);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		long t = SystemClock.uptimeMillis();
		// Ten moves of 40 px, 400 px in all, starting 10 px inside the edge the pull leaves from.
		int x = ptr.getWidth() / 2, y = up ? ptr.getHeight() - 10 : 10, dy = up ? -40 : 40;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, y + step * dy, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 10 * dy, 0));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Opens the activity the given one has just started, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Fails unless the next started activity is of this type. The intent is passed on with its
		// extras.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
