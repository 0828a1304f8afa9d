/*
 * Covers the "more" page, the private message inbox and its detail screen, and the unviewed posts
 * list, driving activities by clicks and reading backend state through call. Two helpers reach the
 * backend directly: message sends a private message between udids, and unread reads this device's
 * unread message count from the mixed feed. Several tests stop the backend partway through to
 * check failure toasts, and then check that loading recovers after a restart.
 */
package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldadex.detail.DetailActivity;
import com.soldadex.utils.Utils;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The "more" page, private messages and unviewed posts. */
public class MoreTest extends AppTest {

	/**
	 * Sends a private message from one udid to another, always about post 1 and from a fixed
	 * location. The content is URL-encoded so that spaces and punctuation survive, and a non-null
	 * target adds target_msg_id, which makes the message a reply to that message id.
	 */
	static void message(String from, String to, String content, String target) throws Exception {
		call("send_msg?udid=" + from + "&receiver_udid=" + to + "&post_id=1&content=" + URLEncoder.encode(content, "UTF-8")
				+ "&gps_x=39.9930&gps_y=116.3379" + (target == null ? "" : "&target_msg_id=" + target));
	}

	/**
	 * Reads this device's unread message count from the unview.msg field of the first page of the
	 * mixed feed; the tests use it to see when opening a message has marked it read.
	 */
	static int unread() throws Exception {
		return call("get_mixed_post?count=15&page=1&udid=" + Utils.getUdid()).getJSONObject("unview").getInt("msg");
	}

	@Test
	public void morePageShowsUnreadCountAndOpensMessagesAndUnviewed() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		feed(main);
		main.findViewById(R.id.btn_three).performClick();
		// With no messages yet, the unread hint on the more page stays hidden.
		assertEquals(View.GONE, follow(main, DetailActivity.class).findViewById(R.id.msghint).getVisibility());

		message("other", Utils.getUdid(), "one", null);
		message("other", Utils.getUdid(), "two", null);
		// A fresh MainActivity is created so that the two messages just sent are counted.
		main = Robolectric.setupActivity(MainActivity.class);
		// main is reassigned above and a lambda needs an effectively final variable, so the wait
		// reads this copy.
		MainActivity shown = main;
		waitFor(() -> shown.findViewById(R.id.threehint).getVisibility() == View.VISIBLE);
		// Both messages are unread, so the main badge and the more page hint each read "2".
		assertEquals("2", text(main.getWindow().getDecorView(), R.id.threehint));
		main.findViewById(R.id.btn_three).performClick();
		DetailActivity more = follow(main, DetailActivity.class);
		assertEquals("2", text(more.getWindow().getDecorView(), R.id.msghint));
		more.findViewById(R.id.message).performClick();
		follow(more, MessageActivity.class);
		more.findViewById(R.id.unview).performClick();
		follow(more, UnviewActivity.class);
	}

	@Test
	public void inboxRowOpensDetailWhereReplyIsSentAndClosingMarksItRead() throws Exception {
		message(Utils.getUdid(), "other", "what is up", null);
		// This reply targets message 1, the first message sent above, so its detail page shows
		// that text as the replied-to content.
		message("other", Utils.getUdid(), "nothing much, you?", "1");
		MessageActivity inbox = Robolectric.setupActivity(MessageActivity.class);
		ListView list = feed(inbox);
		assertEquals(View.GONE, inbox.findViewById(R.id.nomsg_view).getVisibility());
		View row = row(list, 0);
		// The inbox row shortens content to its first ten characters plus "...": "nothing much,
		// you?" becomes "nothing mu...".
		assertEquals("nothing mu...", text(row, R.id.content));
		// The name column wraps the sender's name from the backend in "#" on both sides, and the
		// distance column is hidden for messages.
		assertEquals("#" + call("get_msg?udid=" + Utils.getUdid() + "&count=15&page=1").getJSONArray("msg_list")
				.getJSONObject(0).getString("name") + "#", text(row, R.id.name));
		assertEquals(View.GONE, row.findViewById(R.id.distance).getVisibility());
		// Before the row is opened, exactly one message, the reply, is unread for this device.
		assertEquals(1, unread());

		row.performClick();
		// The detail screen is built from the intent the inbox started and runs under a
		// controller, so the test can destroy it later and check that closing marks the message
		// read.
		ActivityController<MessageDetailActivity> controller = Robolectric.buildActivity(
				MessageDetailActivity.class, shadowOf(inbox).getNextStartedActivity()).setup();
		View detail = controller.get().getWindow().getDecorView();
		assertEquals("@" + string(R.string.mensao_star), text(detail, R.id.addr));
		assertEquals("nothing mu...", text(detail, R.id.content));
		// The replied-to text follows the reply label and a full-width colon, on a new line.
		assertEquals(string(R.string.reply) + "：\nwhat is up", text(detail, R.id.target_content));

		detail.findViewById(R.id.reply_btn).performClick();
		PostPageTest.send(R.id.edit_message, "all good");
		// Sending the reply finishes the detail screen, and only after that is the success toast
		// checked.
		waitFor(() -> controller.get().isFinishing());
		assertEquals(string(R.string.post_success), toast());
		controller.pause().stop().destroy();
		// A failed request counts as not yet read, so the wait keeps polling until the count drops
		// to zero.
		waitFor(() -> {
			try {
				return unread() == 0;
			} catch (Exception e) {
				return false;
			}
		});
		// The other udid's inbox now has the new message first, marked as a reply.
		assertEquals("all good", call("get_msg?udid=other&count=15&page=1").getJSONArray("msg_list")
				.getJSONObject(0).getString("content"));
		assertEquals("YES", call("get_msg?udid=other&count=15&page=1").getJSONArray("msg_list")
				.getJSONObject(0).getString("isreply"));
	}

	@Test
	public void unviewedPostsPageFromTheFooterAndOpenAsAPost() throws Exception {
		// Fifty-one posts are one more than the first page holds: 50 rows load at first, and
		// pulling from the end adds the 51st.
		for (int i = 1; i <= 51; i++) {
			post("other", "unseen " + i, 39.9930, 116.3379);
		}
		UnviewActivity unviewed = Robolectric.setupActivity(UnviewActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) unviewed.findViewById(R.id.pull_refresh_list);
		// The unviewed list loads more only from the footer, not by pulling from the top.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, ptr.getMode());
		ListView list = feed(unviewed);
		assertEquals(50, rowCount(list));
		assertEquals(View.GONE, unviewed.findViewById(R.id.nomsg_view).getVisibility());
		pull(unviewed, true);
		waitForRows(list, 51);

		// Rows are newest first, so row 0 is "unseen 51", which opens in SinglePostActivity where
		// upvoting and commenting are then checked.
		row(list, 0).performClick();
		SinglePostActivity single = follow(unviewed, SinglePostActivity.class);
		ListView one = (ListView) single.findViewById(R.id.list);
		waitFor(() -> one.getAdapter() != null);
		View post = row(one, 0);
		assertEquals("unseen 51", text(post, R.id.content));
		post.findViewById(R.id.ding).performClick();
		waitFor(() -> "1".equals(text(post, R.id.ding_count)));
		post.findViewById(R.id.mur).performClick();
		follow(single, CommentActivity.class);

		// With the backend stopped, opening a single post from a bare post_id must end in the
		// failure toast.
		backend.stop();
		Robolectric.buildActivity(SinglePostActivity.class, new Intent().putExtra("data", "{\"post_id\":\"1\"}"))
				.setup();
		waitFor(() -> string(R.string.dingcai_fail).equals(toast()));
	}

	@Test
	public void unviewedPostsLoadFromTheFooterAfterFailedLoads() throws Exception {
		// The list is loaded and pulled with the backend stopped; after a restart and one new
		// post, another pull from the footer must still add that row, so failed loads leave the
		// footer usable.
		backend.stop();
		UnviewActivity unviewed = Robolectric.setupActivity(UnviewActivity.class);
		ListView list = feed(unviewed);
		pull(unviewed, true);
		feed(unviewed);
		startBackend();
		post("other", "unseen", 39.9930, 116.3379);
		pull(unviewed, true);
		waitForRows(list, 1);
	}
}
