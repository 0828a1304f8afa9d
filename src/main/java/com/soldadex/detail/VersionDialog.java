/*
 * Announces a newer version by showing the new-version text followed by the version string. One
 * button closes the dialog; the other opens the url with an ACTION_VIEW intent and then closes it.
 */
package com.soldadex.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.soldadex.murmur.R;

/**
 * Tells of a newer version; the download button opens its url.
 */
public class VersionDialog extends Dialog {
	private Context mContext;
	private String mVersion;
	private String mUrl;

	public VersionDialog(Context context, String version, String url) {
		super(context, R.style.add_dialog);
		// This has to come before setContentView in onCreate, since a window feature can't be
		// requested once the window has content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
		mVersion = version;
		mUrl = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_dialog);
		TextView content = (TextView) findViewById(R.id.content);
		content.setText(mContext.getResources().getString(R.string.new_version) + mVersion);
		findViewById(R.id.btn_one).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button download = (Button) findViewById(R.id.btn_two);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started through the context the caller passed, so the intent is that activity's
				// started intent.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
				dismiss();
			}
		});
	}
}
