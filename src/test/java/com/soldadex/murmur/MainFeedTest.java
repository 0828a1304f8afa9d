package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.soldadex.detail.VersionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Mixed feed, version check, location report and first-run hints. */
public class MainFeedTest extends AppTest {

	@Test
	public void mixedFeedShowsPostsAndFooterPullAppendsNextPage() throws Exception {
		fix(39.9926, 116.3379);
		// Sixteen posts against a 15-row page leave exactly one for the footer pull. The feed
		// lists newest first, so post 16 leads and post 1 is the row appended.
		for (int i = 1; i <= 16; i++) {
			post("other", "murmur " + i, 39.9930, 116.3379);
		}
		call("upvote_post?postid=16&udid=fan");

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = feed(main);
		assertEquals(15, rowCount(list));
		View first = row(list, 0);
		assertEquals("murmur 16", text(first, R.id.content));
		assertEquals("1", text(first, R.id.ding_count));
		assertEquals("0", text(first, R.id.cai_count));
		// The post lies 0.0004° of latitude north of the fix, about 44 m, so the label is a metre
		// count under 1000.
		assertTrue(text(first, R.id.distance), text(first, R.id.distance).matches("\\d+m内"));

		pull(main, true);
		waitForRows(list, 16);
		assertEquals("murmur 1", text(row(list, 15), R.id.content));
	}

	@Test
	public void feedToastsFailureWhenBackendIsDownAndNoNearbyWhenAllIsFar() throws Exception {
		fix(39.9926, 116.3379);
		// This post is over a thousand kilometres from the fix, so there is no nearby post, and
		// its row shows the city it was posted with instead of a distance.
		post("other", "far away", 31.2304, 121.4737);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = feed(main);
		assertEquals(string(R.string.nonearby), toast());
		assertEquals("北京", text(row(list, 0), R.id.distance));

		backend.stop();
		pull(main, false);
		waitFor(() -> string(R.string.dingcai_fail).equals(toast()));

		startBackend();
		post("other", "back again", 39.9930, 116.3379);
		pull(main, false);
		waitFor(() -> "back again".equals(text(row(list, 0), R.id.content)));
	}

	@Test
	public void newerVersionShowsDialogWhoseButtonOpensTheUrl() throws Exception {
		backend.stop();
		startBackend("2.0");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The guide dialog can open too, so the wait is for the latest dialog to be the
		// VersionDialog itself.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.new_version) + "2.0", text(dialog.getWindow().getDecorView(), R.id.content));
		dialog.findViewById(R.id.btn_two).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://localhost:" + PORT + "/download", open.getDataString());
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Waiting for the feed's answer lets the work queued on the main looper run before the
		// shown dialogs are scanned.
		feed(main);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof VersionDialog);
		}
	}

	@Test
	public void resumingWithFixReportsLocationWhichMakesPostsNearby() throws Exception {
		fix(0, 0);
		// Without a fix, the row shows the post's city, 北京, in place of a distance.
		post("other", "close by", 39.9930, 116.3379);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals("北京", text(row(feed(main), 0), R.id.distance));

		fix(39.9926, 116.3379);
		// The pause and resume are what pass the new fix to the app, so after the next pull the
		// same post shows a metre label.
		controller.pause().resume();
		pull(main, false);
		waitFor(() -> text(row(feed(main), 0), R.id.distance).endsWith("m内"));
	}

	@Test
	public void guideShowsOncePerKind() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(ShadowDialog.getLatestDialog() instanceof GuideDialog);
		ShadowDialog.reset();
		// Guides are kept per screen kind: MessageActivity still shows its guide after
		// MainActivity has used its own, and a second MessageActivity shows none.
		Robolectric.setupActivity(MainActivity.class);
		Robolectric.setupActivity(MessageActivity.class);
		assertTrue(ShadowDialog.getLatestDialog() instanceof GuideDialog);
		ShadowDialog.reset();
		Robolectric.setupActivity(MessageActivity.class);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof GuideDialog);
		}
	}
}
