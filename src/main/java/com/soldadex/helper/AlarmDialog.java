/*
 * Shows a title-less message dialog in one of two modes. In the single-button mode the button just
 * closes the dialog; in the two-button mode both buttons carry caller-given labels and report
 * clicks to a delegate. The constructor used sets type, and onCreate reads it to wire the layout's
 * buttons and divider.
 */
package com.soldadex.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.soldadex.murmur.R;

public class AlarmDialog extends Dialog {
	private AlarmDialogDelegate mDelegate;
	private String content = null;
	private int type = 1;
	private String oneText = "";
	private String twoText = "";

	public AlarmDialog(Context context, String message) {
		super(context, R.style.add_dialog);
		content = message;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		type = 1;
	}
	
	public AlarmDialog(Context context, String message, String btnOne, String btnTwo) {
		super(context, R.style.add_dialog);
		content = message;
		type = 2;
		oneText = btnOne;
		twoText = btnTwo;
	}
	
	public void setDelegate(AlarmDialogDelegate del) {
		mDelegate = del;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_dialog);
		TextView text = (TextView) findViewById(R.id.content);
		text.setText(content);
		
		// Type 1 hides the second button and the split view and keeps the first button's label
		// from the layout.
		if(type == 1) {
			Button one = (Button) findViewById(R.id.btn_one);
			one.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			findViewById(R.id.btn_two).setVisibility(View.GONE);
			findViewById(R.id.split).setVisibility(View.GONE);
		}else if(type == 2) {
			// The dialog never dismisses itself in this mode, so the delegate decides what a click
			// does.
			Button one = (Button) findViewById(R.id.btn_one);
			one.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setDelegate must be called before a click, because mDelegate is used here
					// without a null check.
					mDelegate.onBtnOneClicked();
				}
			});
			one.setText(oneText);
			
			findViewById(R.id.split).setVisibility(View.VISIBLE);
			
			Button two = (Button) findViewById(R.id.btn_two);
			two.setVisibility(View.VISIBLE);
			two.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDelegate.onBtnTwoClicked();
				}
			});
			two.setText(twoText);
		}

	}
}
