/*
 * A bottom-anchored share sheet for one post item. The weixin and pengyouquan views call
 * WXUtils.defaultShare with true and false respectively. The weibo and renren views call setup
 * methods on the context, which must therefore be a CommentActivity. The report button opens an
 * AlarmDialog confirmation that has this sheet as its delegate, and every option closes the sheet
 * after acting.
 */
package com.soldadex.murmur;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.soldadex.helper.AlarmDialog;
import com.soldadex.helper.AlarmDialogDelegate;
import com.soldadex.murmur.wxapi.WXUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog extends Dialog implements AlarmDialogDelegate {
	private AlarmDialog mDialog;
	private Context mContext;
	private JSONObject mItem;

	public ShareDialog(Context context, JSONObject item) {
		super(context, R.style.add_dialog);
		this.mContext = context;
		mItem = item;
		// Done in the constructor so the no-title request comes before setContentView in onCreate;
		// gravity pins the sheet to the bottom of the screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.setGravity(Gravity.BOTTOM);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_dialog);
		setupViews();
	}

	private void setupViews() {
		ImageView weixin = (ImageView) findViewById(R.id.weixin);
		ImageView pengyouquan = (ImageView) findViewById(R.id.pengyouquan);
		ImageView weibo = (ImageView) findViewById(R.id.weibo);
		ImageView renren = (ImageView) findViewById(R.id.renren);
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWX(true);
				dismiss();
			}
		});
		pengyouquan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWX(false);
				dismiss();
			}
		});
		// These two options only forward to CommentActivity; the cast fails if the dialog was
		// opened from any other context.
		weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CommentActivity) mContext).setupWeibo();
				dismiss();
			}
		});
		renren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CommentActivity) mContext).setupRenren();
				dismiss();
			}
		});
		Button reportBtn = (Button) findViewById(R.id.btn_report);
		reportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new confirmation dialog is built on each tap and stored in mDialog, which the
				// delegate callbacks below dismiss.
				mDialog = new AlarmDialog(mContext, mContext.getResources()
						.getString(R.string.report), mContext.getResources()
						.getString(R.string.report_yes), mContext
						.getResources().getString(R.string.cancel));
				mDialog.setDelegate(ShareDialog.this);
				mDialog.show();
			}
		});
		Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Button one confirms: the report is filed through the activity, then both the confirmation
	 * and the sheet close.
	 */
	@Override
	public void onBtnOneClicked() {
		((CommentActivity) mContext).reportPost();
		mDialog.dismiss();
		dismiss();
	}

	/**
	 * Button two cancels only the confirmation, leaving the share sheet open.
	 */
	@Override
	public void onBtnTwoClicked() {
		mDialog.dismiss();
	}

	private void shareToWX(boolean isSession) {
		String postid = "";
		String longDesp = "";
		String url = "";
		String shortDesp = "";
		// Reads stop at the first missing key and later fields keep their initial values, yet the
		// share below still runs. For example, a missing "attachtext1" leaves both url and
		// shortDesp unset.
		try {
			postid = mItem.getString("postid");
			longDesp = mItem.getString("content");
			url = mItem.getString("attachtext1");
			shortDesp = mItem.getString("attachtext2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WXUtils.defaultShare(longDesp, url, shortDesp, postid, isSession);
	}
}
