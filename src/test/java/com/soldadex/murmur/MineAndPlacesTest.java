/*
 * Exercises the personal feed and the places list through MainActivity and AddrActivity. Posts,
 * votes and comments are seeded through the backend with post and call, and then the screens are
 * opened by clicking buttons and following the activity each click starts. The first test checks
 * the badge and the new-activity markers on one's own post. The second checks the empty state of
 * that feed, and the third checks the per-place counts and the place feed that a row opens.
 */
package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import com.soldadex.detail.AddrActivity;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The "mine" feed and places. */
public class MineAndPlacesTest extends AppTest {

	@Test
	public void mineShowsNewVotesAndCommentsAndClearsTheBadge() throws Exception {
		// Only this post belongs to the device's udid; the next one is by another udid and must
		// stay out of the personal feed, so the single row asserted below is this one.
		String mine = post(Utils.getUdid(), "my murmur", 39.9930, 116.3379);
		post("other", "not mine", 39.9930, 116.3379);
		// Two upvotes from distinct udids and one comment, which the row later shows as "+2" and
		// "+1".
		call("upvote_post?postid=" + mine + "&udid=fan1");
		call("upvote_post?postid=" + mine + "&udid=fan2");
		call("create_comment?postid=" + mine + "&udid=fan1&content=nice");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		feed(main);
		// The main badge reads "1" for the one own post that has unseen votes and comments.
		assertEquals("1", text(main.findViewById(R.id.textview_title).getRootView(), R.id.onehint));

		main.findViewById(R.id.btn_left).performClick();
		MainActivity mineFeed = follow(main, MainActivity.class);
		// Opening the personal feed must reset the shared Constants.unviewPost counter to zero.
		assertEquals(0, Constants.unviewPost);
		assertEquals(string(R.string.title_myin), text(mineFeed.getWindow().getDecorView(), R.id.textview_title));
		ListView list = feed(mineFeed);
		assertEquals(1, rowCount(list));
		View row = row(list, 0);
		assertEquals("my murmur", text(row, R.id.content));
		assertEquals(View.VISIBLE, row.findViewById(R.id.floatview).getVisibility());
		assertEquals("+2", text(row, R.id.new_upvote));
		assertEquals("+1", text(row, R.id.new_comment));
		assertEquals(View.GONE, mineFeed.findViewById(R.id.nonoti_view).getVisibility());

		// Cycling main through pause and resume makes it refresh its badge, which is now hidden
		// because the counter was cleared.
		controller.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.onehint).getVisibility());
	}

	@Test
	public void mineWithoutPostsShowsTheEmptyViewButNoNoNearbyToast() throws Exception {
		// The device fix is about 44 m from the other udid's post, so a nearby post exists; an
		// empty personal feed must still show its empty view and no toast.
		fix(39.9926, 116.3379);
		post("other", "not mine", 39.9930, 116.3379);
		// The VIEWID extra "mine" opens MainActivity directly as the personal feed, without going
		// through the left button.
		MainActivity mineFeed = Robolectric.buildActivity(MainActivity.class,
				new android.content.Intent().putExtra(Constants.VIEWID, "mine")).setup().get();
		feed(mineFeed);
		assertEquals(View.VISIBLE, mineFeed.findViewById(R.id.nonoti_view).getVisibility());
		assertNull(toast());
	}

	@Test
	public void placesListCountsAndOpensThePlaceFeed() throws Exception {
		// Two posts at different coordinates; the places list holds three rows, and the first is
		// the place of the first post, with one update and zero views.
		post("other", "at wudaokou", 39.9930, 116.3379);
		post("other", "at sanlitun", 39.9334, 116.4545);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btn_two).performClick();
		AddrActivity places = follow(main, AddrActivity.class);
		ListView list = feed(places);
		assertEquals(3, rowCount(list));
		View wudaokou = row(list, 0);
		assertEquals("五道口", text(wudaokou, R.id.content));
		assertEquals("1", text(wudaokou, R.id.update));
		assertEquals("0", text(wudaokou, R.id.view));

		// Tapping the place row opens MainActivity titled with that place and listing only the
		// post made there.
		wudaokou.performClick();
		MainActivity placeFeed = follow(places, MainActivity.class);
		assertEquals("五道口", text(placeFeed.getWindow().getDecorView(), R.id.textview_title));
		ListView posts = feed(placeFeed);
		assertEquals(1, rowCount(posts));
		assertEquals("at wudaokou", text(row(posts, 0), R.id.content));
	}
}
