package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainFeedTest extends AppTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void mixedFeedShowsPostsAndFooterPullAppendsNextPage() throws Exception {
		fix(39.9926, 116.3379);
		for (int i = 1; i <= 16; i++) {
			post("other", "murmur " + i, 39.9930, 116.3379);
		}
		call("upvote_post?postid=16&udid=fan");

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list);
		ListView list = ptr.getRefreshableView();
		waitForRows(list, 15);
		View first = row(list, 0);
		assertEquals("murmur 16", text(first, R.id.content));
		assertEquals("1", text(first, R.id.ding_count));
		assertEquals("0", text(first, R.id.cai_count));
		assertTrue(text(first, R.id.distance), text(first, R.id.distance).matches("\\d+m内"));

		pullUp(ptr);
		waitForRows(list, 16);
		assertEquals("murmur 1", text(row(list, 15), R.id.content));
	}
}
