/*
 * Tests actions on a feed row of MainActivity: up and down votes, unlocking a locked post, scoring
 * a picture and opening it full size. Each test seeds posts through the backend, opens a fresh
 * main screen and works on one row, reading counts from its views and images from the resources
 * their backgrounds were created from. Results that depend on the backend are awaited through
 * their toast or text before anything is asserted.
 */
package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Votes, unlock, picture score and picture view, from a feed row. */
public class RowActionsTest extends AppTest {

	/**
	 * Returns the resource id a row view's background was created from, which tells pressed and
	 * unpressed vote images apart.
	 */
	static int background(View row, int id) {
		return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void votesChangeCountsAndPressedImagesAndASecondVoteIsRefused() throws Exception {
		post("other", "first", 39.99, 116.33);
		post("other", "second", 39.99, 116.33);
		View row = row(feed(Robolectric.setupActivity(MainActivity.class)), 0);
		assertEquals(R.drawable.upvote_nopress, background(row, R.id.ding));

		row.findViewById(R.id.ding).performClick();
		// Votes go through the backend, so the count and the image are checked only after the
		// confirming toast.
		waitFor(() -> string(R.string.ding).equals(toast()));
		assertEquals("1", text(row, R.id.ding_count));
		assertEquals(R.drawable.upvote_pressed, background(row, R.id.ding));

		// A downvote after an upvote on the same row is refused and changes nothing.
		row.findViewById(R.id.cai_outer).performClick();
		waitFor(() -> "你已经顶过了".equals(toast()));
		assertEquals("0", text(row, R.id.cai_count));
		assertEquals(R.drawable.downvote_nopress, background(row, R.id.cai));

		// A fresh main screen for the second post, which has no vote yet, so its downvote is
		// taken.
		View other = row(feed(Robolectric.setupActivity(MainActivity.class)), 1);
		other.findViewById(R.id.cai_outer).performClick();
		waitFor(() -> string(R.string.cai).equals(toast()));
		assertEquals("1", text(other, R.id.cai_count));
		assertEquals(R.drawable.downvote_pressed, background(other, R.id.cai));
	}

	@Test
	public void lockedPostOpensOnlyWithItsKeyAndStaysOpen() throws Exception {
		// A locked post with key sesame and a hint; its row shows the hint and hides the text.
		call("create_post?udid=other&content=hidden&isencrypted=YES&key=sesame&secret=what+opens&initvalue=500");
		View row = row(feed(Robolectric.setupActivity(MainActivity.class)), 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.mur_encrypt).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.content).getVisibility());
		assertEquals("what opens", text(row, R.id.encrypt_content));

		// Keys and expected toasts pair by index: the empty key gives decrypt_fail, a wrong key
		// gives decrypt_die, and sesame gives decrypt_success.
		String[] keys = {"", "wrong", "sesame"};
		int[] toasts = {R.string.decrypt_fail, R.string.decrypt_die, R.string.decrypt_success};
		for (int i = 0; i < keys.length; i++) {
			row.findViewById(R.id.decrypt).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.secret_hint)).setText(keys[i]);
			dialog.findViewById(R.id.hehe).performClick();
			assertEquals(string(toasts[i]), toast());
		}
		assertEquals(View.VISIBLE, row.findViewById(R.id.content).getVisibility());
		assertEquals("hidden", text(row, R.id.content));

		// A fresh feed still shows the post unlocked, so unlocking lasts beyond this one row.
		View again = row(feed(Robolectric.setupActivity(MainActivity.class)), 0);
		assertEquals(View.VISIBLE, again.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.mur_encrypt).getVisibility());
	}

	@Test
	public void scoringAPictureSendsTheLabelAsCommentAndCountsIt() throws Exception {
		String id = postPicture("other", "a picture");
		View row = row(feed(Robolectric.setupActivity(MainActivity.class)), 0);
		assertEquals(View.GONE, row.findViewById(R.id.comment_count).getVisibility());

		// Picks the third score button and confirms with btn_two; the score is stored as a comment
		// reading "3分", and the row's comment count appears as "1".
		row.findViewById(R.id.score_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn3).performClick();
		dialog.findViewById(R.id.btn_two).performClick();
		waitFor(() -> string(R.string.score_success).equals(toast()));
		assertEquals("1", text(row, R.id.comment_count));
		assertEquals("3分", call("get_comment?postid=" + id + "&count=15&page=1&udid=x")
				.getJSONArray("comments").getJSONObject(0).getString("content"));
	}

	/** The request threads running, which only a new request queue adds to. */
	static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void tappingThePictureShowsItFull() throws Exception {
		postPicture("other", "a picture");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Counted before the tap, so the check can show that loading the full image created no
		// extra request queue.
		long dispatchers = dispatchers();
		row(feed(main), 0).findViewById(R.id.network_image_view).performClick();
		MidImageActivity full = follow(main, MidImageActivity.class);
		ImageView image = (ImageView) full.findViewById(R.id.image);
		// Waits until the image has loaded and decoded to a bitmap 64 pixels wide.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
		assertEquals(dispatchers, dispatchers());
	}
}
