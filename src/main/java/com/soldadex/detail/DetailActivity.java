/*
 * Shows the "more" page, with a back button in the title bar and two entries: one opens
 * MessageActivity and the other UnviewActivity. The unread-message badge is read from the shared
 * Constants.unviewMsg on every resume. Coming back from another screen therefore redraws the badge
 * without loading anything.
 */
package com.soldadex.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldadex.murmur.MessageActivity;
import com.soldadex.murmur.R;
import com.soldadex.murmur.UnviewActivity;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * The "more" page: entries to the private messages, with their unread count, and to the unviewed
 * posts.
 */
public class DetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		TextView title = (TextView) findViewById(R.id.textview_title);
		title.setText(R.string.detail_title);
		Button left = (Button) findViewById(R.id.btn_left);
		left.setBackgroundResource(R.drawable.white_backbtn);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// INVISIBLE rather than GONE, so the button keeps its space in the bar's layout.
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

		findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DetailActivity.this, MessageActivity.class));
			}
		});
		findViewById(R.id.unview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DetailActivity.this, UnviewActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		TextView msghint = (TextView) findViewById(R.id.msghint);
		// A zero count removes the badge (GONE). Any other count is labelled by getDisplayNo, so
		// 1500 shows as "1千".
		if (Constants.unviewMsg != 0) {
			msghint.setVisibility(View.VISIBLE);
			msghint.setText(Utils.getDisplayNo(Constants.unviewMsg));
		} else {
			msghint.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
