/*
 * Drives PostActivity, the screen for writing a post, through viewer budget, lock, picture,
 * location and publishing, then checks what the backend stored through get_single_post and
 * get_comment. The helpers play the user or the system: lock fills and confirms the lock dialog,
 * and pick and answer act as the picture menu and the picker or camera by writing a file to
 * external storage and returning RESULT_OK. publish types the text, sends it and waits for the
 * screen to finish. The tests fetch posts by ids 1, 2 and 3 in the order they made them, so they
 * rely on the backend starting empty.
 */
package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Writing a post. */
public class PostTest extends AppTest {

	/**
	 * Returns the drawable resource a view's background was created from, which tells the lock and
	 * location states apart.
	 */
	static int background(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Fills the open PostEncryptDialog and confirms it. */
	static void lock(String key, String secret) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.key_hint)).setText(key);
		((EditText) dialog.findViewById(R.id.secret_hint)).setText(secret);
		dialog.findViewById(R.id.tryonce).performClick();
	}

	/** Chooses gallery (0) or camera (1) in the picture menu and answers as the picker would. */
	static Intent pick(PostActivity post, int which) throws Exception {
		post.findViewById(R.id.take_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return answer(post, "temp.png");
	}

	/**
	 * Answers the picture activity the post screen started by writing the file it asked for, or
	 * with none when the file is null, and returns what it asked.
	 */
	static Intent answer(PostActivity post, String file) throws Exception {
		// The picture is a copy of the app's launch image, placed under temple/ in external
		// storage where the post screen reads it; with no file, only the result is sent, as when
		// cropping writes nothing.
		if (file != null) {
			Files.copy(Paths.get("src/main/res/drawable/launch.png"),
					new File(Environment.getExternalStorageDirectory(), "temple/" + file).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		// The result intent is empty, so the screen must take the picture from the file and not
		// from the result data.
		Intent asked = shadowOf(post).getNextStartedActivityForResult().intent;
		shadowOf(post).receiveResult(asked, Activity.RESULT_OK, new Intent());
		return asked;
	}

	/** Types the text and publishes, then waits for the screen to close with its result. */
	static PostActivity publish(PostActivity post, String text) {
		((EditText) post.findViewById(R.id.edit_post)).setText(text);
		post.findViewById(R.id.btn_right).performClick();
		// Waits for finishing because both success and failure close the screen, which the failed
		// publish test relies on.
		waitFor(() -> post.isFinishing());
		return post;
	}

	@Test
	public void publishedPostWithBudgetLockAndPictureShowsInTheFeed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		fix(39.9926, 116.3379);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btn_right).performClick();
		PostActivity post = follow(main, PostActivity.class);

		// The budget dialog's third radio button sets 5000 viewers, shown as "5千", and the view
		// counter later reports 4999 after one view.
		post.findViewById(R.id.viewers).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.group);
		((android.widget.RadioButton) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
				.findViewById(R.id.group)).getChildAt(2)).performClick();
		assertEquals("5千", text(post.getWindow().getDecorView(), R.id.text_init_value));
		post.findViewById(R.id.encrypt).performClick();
		// Locks the post with the key sesame and the hint that others see before unlocking.
		lock("sesame", "what opens");
		assertEquals(R.drawable.lock_locked, background(post, R.id.encrypt));
		// The gallery choice starts a chooser whose wrapped intent points at the external image
		// store.
		Intent gallery = pick(post, 0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		assertTrue(post.findViewById(R.id.take_photo).getBackground() instanceof BitmapDrawable);

		// Leading and trailing spaces are trimmed before sending, as the stored content shows.
		publish(post, "  a new murmur  ");
		assertEquals("发布成功", toast());
		Intent result = shadowOf(post).getResultIntent();
		assertEquals("success", result.getStringExtra("result"));
		// Robolectric does not route the finished screen's result back to main, so the test
		// delivers it, and main then reloads its feed with the new post.
		shadowOf(main).receiveResult(new Intent(main, PostActivity.class), shadowOf(post).getResultCode(), result);
		waitFor(() -> rowCount(feed(main)) == 1);

		View row = row(feed(main), 0);
		assertEquals("what opens", text(row, R.id.encrypt_content));
		JSONObject sent = call("get_single_post?post_id=1").getJSONObject("post");
		assertEquals("a new murmur", sent.getString("content"));
		assertEquals("sesame", sent.getString("key"));
		// The stored location is the device fix, 39.9926, not a location typed for the post.
		assertEquals(39.9926, sent.getDouble("gps_x"), 1e-9);
		assertFalse("NULL".equals(sent.getString("midimageurl")));
		// One view by udid x is taken from the 5000 budget, leaving 4999.
		assertEquals(4999, call("get_comment?postid=1&count=15&page=1&udid=x").getInt("counter"));
	}

	@Test
	public void textLockAndLocationRules() throws Exception {
		fix(39.9926, 116.3379);
		PostActivity post = Robolectric.setupActivity(PostActivity.class);
		((EditText) post.findViewById(R.id.edit_post)).setText("   ");
		// Three spaces leave the counter at 117, yet publishing is refused with please_input.
		assertEquals("117", text(post.getWindow().getDecorView(), R.id.left_words));
		post.findViewById(R.id.btn_right).performClick();
		assertEquals(string(R.string.please_input), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.content));

		post.findViewById(R.id.encrypt).performClick();
		// A blank hint makes locking fail; the same dialog is still the latest one, so the second
		// lock call fills it again with a valid hint.
		lock("sesame", " ");
		assertEquals(string(R.string.encrypt_fail), toast());
		lock("sesame", "hint");
		// Tapping the lock on a locked post cancels the lock and shows the unlocked icon.
		post.findViewById(R.id.encrypt).performClick();
		assertEquals(string(R.string.cancel_encrypt), toast());
		assertEquals(R.drawable.lock_unlocked, background(post, R.id.encrypt));

		// Turning location sharing off stores 0 as coordinates and the placeholder city name,
		// which the feed shows in place of a distance.
		post.findViewById(R.id.switch_location).performClick();
		assertEquals(string(R.string.noshareloc), toast());
		assertEquals(R.drawable.location_disable, background(post, R.id.switch_location));
		publish(post, "nowhere");
		JSONObject sent = call("get_single_post?post_id=1").getJSONObject("post");
		assertEquals(0.0, sent.getDouble("gps_x"), 0);
		assertEquals("NO", sent.getString("isencrypted"));
		assertEquals("NULL", sent.getString("midimageurl"));
		assertEquals(string(R.string.mensao_star), sent.getString("cityname"));
		assertEquals(string(R.string.mensao_star), text(row(feed(Robolectric.setupActivity(MainActivity.class)), 0),
				R.id.distance));
	}

	/** The device's media scanner, which a camera intent with a file asks to scan; it finds nothing. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return new Bundle();
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void cameraPictureIsCroppedCancelOrNoCropKeepsWhatIsShownAndNoStorageShowsAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Decoding now fails on data that is not a real image, so only the copied PNG yields a
		// picture.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		// Registers the stub under the media store authority so that the camera path's scan
		// request reaches it.
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		PostActivity post = Robolectric.setupActivity(PostActivity.class);
		// The camera choice writes temp.png as the photo, and the following answer stands in for
		// the crop step by writing temp2.png.
		pick(post, 1);
		answer(post, "temp2.png");
		publish(post, "from the camera");
		assertFalse("NULL".equals(call("get_single_post?post_id=1").getJSONObject("post").getString("midimageurl")));

		PostActivity cancelled = Robolectric.setupActivity(PostActivity.class);
		cancelled.findViewById(R.id.take_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The gallery pick is cancelled with no data, so the post goes out without a picture,
		// stored as "NULL".
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		publish(cancelled, "no picture");
		assertEquals("NULL", call("get_single_post?post_id=2").getJSONObject("post").getString("midimageurl"));

		PostActivity uncropped = Robolectric.setupActivity(PostActivity.class);
		pick(uncropped, 1);
		// The crop output is removed before answering with no file, so the crop writes nothing,
		// yet the post still carries the picture that was shown.
		new File(Environment.getExternalStorageDirectory(), "temple/temp2.png").delete();
		answer(uncropped, null);
		publish(uncropped, "crop wrote nothing");
		assertFalse("NULL".equals(call("get_single_post?post_id=3").getJSONObject("post").getString("midimageurl")));

		// Without mounted storage, choosing a picture shows the nosdcard dialog instead of
		// starting a picker.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PostActivity other = Robolectric.setupActivity(PostActivity.class);
		other.findViewById(R.id.take_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(string(R.string.nosdcard), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.content));
	}

	@Test
	public void failedPublishToastsAndLeavingAsksOnlyForLongDrafts() throws Exception {
		// With the backend stopped, publishing fails, the screen still closes, and the post_fail
		// toast is shown.
		backend.stop();
		publish(Robolectric.setupActivity(PostActivity.class), "lost");
		assertEquals(string(R.string.post_fail), toast());

		PostActivity post = Robolectric.setupActivity(PostActivity.class);
		((EditText) post.findViewById(R.id.edit_post)).setText("a long draft, not lost");
		// A longer draft makes back ask first, offering btn_two to continue editing and btn_one to
		// leave.
		post.onBackPressed();
		assertFalse(post.isFinishing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.cancel_post), text(ask.getWindow().getDecorView(), R.id.content));
		assertEquals(string(R.string.goon_post), text(ask.getWindow().getDecorView(), R.id.btn_two));
		ask.findViewById(R.id.btn_one).performClick();
		assertTrue(post.isFinishing());

		PostActivity brief = Robolectric.setupActivity(PostActivity.class);
		((EditText) brief.findViewById(R.id.edit_post)).setText("short");
		// A short draft leaves at once without asking.
		brief.onBackPressed();
		assertTrue(brief.isFinishing());
	}
}
