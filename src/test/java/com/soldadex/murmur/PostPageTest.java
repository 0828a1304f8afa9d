/*
 * Tests the post page, CommentActivity, opened from the first row of a fresh main feed as a user
 * would open it, after seeding posts and comments through the backend. openPage keeps the main
 * screen and that feed row in fields, so a test can check that a comment sent on the page updates
 * the row's count. The send helper fills the comment or message dialog opened last and taps its
 * send button, so it must follow the click that opens the dialog; MoreTest reuses it. The tests
 * cover the header, comment list, view counter and map, commenting rules, comment likes, private
 * messages, sharing and reporting.
 */
package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.param.PutFeedParam;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.soldadex.adapter.CommentListAdapter;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Post page, comments and replies, comment likes, private messages, share and report. */
public class PostPageTest extends AppTest {
	/**
	 * Long enough to be cut on the post page, where the header shows its first 42 characters
	 * followed by "...".
	 */
	static final String LONG = "这是一条很长很长的Murmur，长到在帖子页的顶部只能显示前四十二个字，后面的部分会被省略号代替，不会全部显示。";

	/**
	 * Set by openPage; later assertions read feedRow to see counts that the post page changes.
	 */
	MainActivity main;
	View feedRow;

	/** Opens the first post of the feed from its row, as the user does. */
	ActivityController<CommentActivity> openPage() {
		// Each call creates a fresh main screen, so the newest post sits at row 0 of its feed.
		main = Robolectric.setupActivity(MainActivity.class);
		feedRow = row(feed(main), 0);
		feedRow.findViewById(R.id.comment).performClick();
		// The post page is built from the intent main started and set up under a controller, so
		// callers can also drive its lifecycle or deliver new intents to it.
		return Robolectric.buildActivity(CommentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	CommentActivity open() {
		return openPage().get();
	}

	static View decor(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	/** Writes the text into the open comment or message dialog and sends it. */
	static void send(int edit, String text) {
		// Takes the latest dialog, so it must be called right after the click that opened the
		// comment or message dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(edit)).setText(text);
		dialog.findViewById(R.id.reply_btn).performClick();
	}

	@Test
	public void postPageShowsTextCommentsCounterAndMap() throws Exception {
		String id = post("author", LONG, 39.9930, 116.3379);
		call("create_comment?postid=" + id + "&udid=author&content=mine");
		call("create_comment?postid=" + id + "&udid=fan&content=nice");
		// A view by a third udid; with this device opening the page below, two views are used and
		// the counter reads 498, while the share test, with only this device's view, reads 499.
		call("get_comment?postid=" + id + "&udid=viewer&count=15&page=1");
		CommentActivity page = open();
		ListView comments = feed(page);
		assertEquals(LONG.substring(0, 42) + "...", text(page.findViewById(R.id.content).getRootView(), R.id.content));
		assertEquals("还有498次围观机会", text(comments.getRootView(), R.id.human_count));
		assertEquals(2, rowCount(comments));
		// Row 0 is the author's own comment and carries the host marker; the fan's comment does
		// not.
		assertEquals(View.VISIBLE, row(comments, 0).findViewById(R.id.host).getVisibility());
		assertEquals(View.GONE, row(comments, 1).findViewById(R.id.host).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.nocomment).getVisibility());
		MapView map = (MapView) page.findViewById(R.id.bmapsView);
		// The map is centred on the post's coordinates in microdegrees, so 39.9930 becomes
		// 39993000 and 116.3379 becomes 116337900, at zoom 18.
		assertEquals(39993000, map.getMapCenter().getLatitudeE6());
		assertEquals(116337900, map.getMapCenter().getLongitudeE6());
		assertEquals(18, map.getZoomLevel(), 0);

		// A post at 0, 0 has no location and no comments; it is now the newest post, so open()
		// shows it.
		post("author", "nowhere", 0, 0);
		CommentActivity bare = open();
		// The counter text appears once the page data has loaded, so the location checks wait for
		// it.
		waitFor(() -> text(bare.getWindow().getDecorView(), R.id.human_count).length() > 0);
		assertEquals(View.VISIBLE, bare.findViewById(R.id.noloc).getVisibility());
		assertEquals(View.GONE, bare.findViewById(R.id.bmapsView).getVisibility());
		waitFor(() -> bare.findViewById(R.id.nocomment).getVisibility() == View.VISIBLE);
	}

	@Test
	public void commentAndReplyAppearAndCountOnTheFeedRow() throws Exception {
		// The device fix lies about 44 m from the post, which is close enough to comment.
		fix(39.9926, 116.3379);
		String id = post("author", "say something", 39.9930, 116.3379);
		call("create_comment?postid=" + id + "&udid=fan&content=first");
		CommentActivity page = open();
		ListView comments = feed(page);
		page.findViewById(R.id.write_comment_inner).performClick();
		// Sending adds a second row and raises the count on the feed row that opened the page to
		// "2".
		send(R.id.edit_comment, "hello there");
		waitFor(() -> rowCount(comments) == 2);
		assertEquals(string(R.string.post_success), toast());
		assertEquals("2", text(feedRow, R.id.comment_count));

		View fanRow = row(comments, 0);
		fanRow.performClick();
		// Tapping a comment prefills the dialog with "@", the commenter's name without its "#"
		// marks, and a space, so "#abc#" becomes "@abc ".
		String name = "@" + text(fanRow, R.id.name).replace("#", "") + " ";
		assertEquals(name, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_comment)).getText()
				.toString());
		send(R.id.edit_comment, name + "thanks");
		waitFor(() -> rowCount(comments) == 3);
		// Replies are appended at the end, so after the two earlier comments the reply is row 2.
		assertEquals(name + "thanks", text(row(comments, 2), R.id.content));
	}

	@Test
	public void commentingIsRefusedWithoutFixFarAwayOnOwnCommentAndWhenEmpty() throws Exception {
		// With a fix at 0, 0, writing a comment opens the no_gps dialog.
		fix(0, 0);
		post("author", "far", 31.2304, 121.4737);
		CommentActivity page = open();
		page.findViewById(R.id.write_comment).performClick();
		assertEquals(string(R.string.no_gps), text(decor(ShadowDialog.getLatestDialog()), R.id.content));

		// Now the device has a fix, but it is far from the post, so the dist_toomuch dialog is
		// shown instead.
		fix(39.9926, 116.3379);
		page.findViewById(R.id.write_comment).performClick();
		assertEquals(string(R.string.dist_toomuch), text(decor(ShadowDialog.getLatestDialog()), R.id.content));

		String near = post("author", "near", 39.9930, 116.3379);
		// The device's own comment on a nearby post, used below to check that tapping one's own
		// comment is refused.
		call("create_comment?postid=" + near + "&udid=" + Utils.getUdid() + "&content=mine");
		page = open();
		page.findViewById(R.id.write_comment).performClick();
		// Whitespace-only text counts as empty and is refused with the please_input dialog.
		send(R.id.edit_comment, "  ");
		assertEquals(string(R.string.please_input), text(decor(ShadowDialog.getLatestDialog()), R.id.content));
		row(feed(page), 0).performClick();
		assertEquals(string(R.string.sendself), toast());
	}

	@Test
	public void postAndCommentWithMissingFieldsStillOpenAndTakeTaps() throws Exception {
		fix(39.9926, 116.3379);
		// The intent data holds only postid and content, with no author, location or counts, and
		// the page must still show the text.
		String id = post("author", "no author", 0, 0);
		CommentActivity page = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra(
				Constants.POSTDATA, "{\"postid\":\"" + id + "\",\"content\":\"no author\"}")).setup().get();
		assertEquals("no author", text(page.getWindow().getDecorView(), R.id.content));

		// An adapter over one comment with no fields at all: tapping its like button must not
		// fail, and tapping the row must still open the comment dialog.
		View row = new CommentListAdapter(page, new JSONObject("{\"items\":1,\"comments\":[{}]}")).getView(0, null,
				feed(page));
		row.findViewById(R.id.ding).performClick();
		row.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CommentDialog);
	}

	@Test
	public void likingACommentTogglesTheHeart() throws Exception {
		String id = post("author", "like me", 39.9930, 116.3379);
		call("create_comment?postid=" + id + "&udid=fan&content=nice");
		View comment = row(feed(open()), 0);
		comment.findViewById(R.id.ding).performClick();
		// The like goes through the backend, so each step waits for the count; a second tap
		// removes the like and restores the unpressed heart.
		waitFor(() -> "1".equals(text(comment, R.id.ding_count)));
		assertEquals(R.drawable.heart_pressed, shadowOf(comment.findViewById(R.id.ding).getBackground())
				.getCreatedFromResId());
		comment.findViewById(R.id.ding).performClick();
		waitFor(() -> "0".equals(text(comment, R.id.ding_count)));
		assertEquals(R.drawable.heart_nopress, shadowOf(comment.findViewById(R.id.ding).getBackground())
				.getCreatedFromResId());
	}

	@Test
	public void privateMessageReachesTheAuthorButNotOneself() throws Exception {
		post("author", "write me", 39.9930, 116.3379);
		CommentActivity page = open();
		// Both the inner and the outer private message controls open the message dialog, and an
		// empty message is refused.
		page.findViewById(R.id.private_msg_inner).performClick();
		send(R.id.edit_message, "");
		assertEquals(string(R.string.please_input), text(decor(ShadowDialog.getLatestDialog()), R.id.content));
		page.findViewById(R.id.private_msg).performClick();
		send(R.id.edit_message, "hi author");
		waitFor(() -> string(R.string.post_success).equals(toast()));
		JSONArray inbox = call("get_msg?udid=author&count=15&page=1").getJSONArray("msg_list");
		assertEquals("hi author", inbox.getJSONObject(0).getString("content"));
		// The message reaches the author's inbox with this device's udid as the sender.
		assertEquals(Utils.getUdid(), inbox.getJSONObject(0).getString("authorudid"));

		post(Utils.getUdid(), "my own", 39.9930, 116.3379);
		open().findViewById(R.id.private_msg).performClick();
		// On one's own post, the private message button only shows the sendself toast.
		assertEquals(string(R.string.sendself), toast());
	}

	@Test
	public void shareToWeChatWeiboAndRenrenAndReport() throws Exception {
		post("author", "share me", 39.9930, 116.3379);
		ActivityController<CommentActivity> controller = openPage();
		CommentActivity page = controller.get();
		// Waiting for the counter makes sure the post data has loaded before sharing uses it.
		waitFor(() -> text(page.getWindow().getDecorView(), R.id.human_count).length() > 0);

		page.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.weixin).performClick();
		page.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pengyouquan).performClick();
		// Each share attempt logs one line under the WXUtils tag naming post 1, session first and
		// timeline second.
		assertEquals("share post 1 to session: false", ShadowLog.getLogsForTag("WXUtils").get(0).msg);
		assertEquals("share post 1 to timeline: false", ShadowLog.getLogsForTag("WXUtils").get(1).msg);

		page.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.weibo).performClick();
		Intent answer = shadowOf(page).getNextStartedActivity();
		// Skips other started activities until the Weibo share request, which carries the share
		// text.
		while (!answer.hasExtra(WeiboShareSDK.EXTRA_TEXT)) {
			answer = shadowOf(page).getNextStartedActivity();
		}
		assertEquals("share me via@murmur官博", answer.getStringExtra(WeiboShareSDK.EXTRA_TEXT));
		// Delivering the request back as a new intent stands in for Weibo's answer, and the page
		// then shows the success toast.
		controller.newIntent(answer);
		assertEquals(string(R.string.share_weibo_success), toast());

		// Renren is not signed in at first, so sharing records no feed; once an access token is
		// set, a share goes through.
		RennClient renren = RennClient.getInstance(page);
		page.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.renren).performClick();
		assertTrue(renren.getRennService().feeds.isEmpty());
		renren.setAccessToken("signed in");
		page.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.renren).performClick();
		waitFor(() -> "分享成功".equals(toast()));
		PutFeedParam feed = renren.getRennService().feeds.get(0);
		// The Renren feed takes the counter text as its title, prefixes the content in the
		// message, and sends "NULL" as the image URL because the post has no picture.
		assertEquals("还有499次围观机会", feed.getTitle());
		assertEquals("来自Murmur：share me", feed.getMessage());
		assertEquals("NULL", feed.getImageUrl());

		page.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_one).performClick();
		waitFor(() -> string(R.string.report_success).equals(toast()));
		// Reporting succeeds while the backend runs and shows report_fail once it is stopped.
		backend.stop();
		page.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_one).performClick();
		waitFor(() -> string(R.string.report_fail).equals(toast()));
	}
}
