/*
 * A dialog for writing a private message about a post. Its reply button builds a send_msg URL from
 * the sender's device id, the receiver, the post id, an optional target message id, the encoded
 * text and GPS coordinates, then hands it to MessageHelper, which was built with this dialog.
 * setReceiver, setPostId and setTarget only store values that are read when reply is pressed, so
 * they must be called before then.
 */
package com.soldadex.murmur;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.soldadex.helper.AlarmDialog;
import com.soldadex.helper.MessageHelper;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SendMsgDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	private String mPostId;
	private EditText mEdit;
	private String mReceiverUdid;
	private String mUrlPrefix = Constants.HOST + "send_msg?";
	private String TAG = "SendMsgDialog";
	private String mTargetMsgId = null;
	private MessageHelper mHelper;

	public SendMsgDialog(Context context) {
		super(context, R.style.add_dialog);
		// Window features must be requested before any content is set, which here happens later in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
		mHelper = new MessageHelper(mContext, this);
	}

	public void setReceiver(String author) {
		mReceiverUdid = author;
	}

	public void setPostId(String id) {
		mPostId = id;
	}

	public void setTarget(String t) {
		mTargetMsgId = t;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmsg_dialog);
		setupViews();
	}

	private void setupViews() {
		Button backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setTag("back");
		Button replyBtn = (Button) findViewById(R.id.reply_btn);
		replyBtn.setTag("reply");
		backBtn.setOnClickListener(this);
		replyBtn.setOnClickListener(this);
		mEdit = (EditText) findViewById(R.id.edit_message);
	}

	@Override
	public void onClick(View v) {
		// The two buttons share this listener and are told apart by the tags set in setupViews;
		// any other tag is ignored.
		if (v.getTag().equals("back")) {
			dismiss();
		} else if (v.getTag().equals("reply")) {
			sendMsg();
		}
	}

	private void sendMsg() {
		String content = mEdit.getText().toString().trim();
		// Text that is empty after trimming, including whitespace only, raises an AlarmDialog
		// prompt and sends nothing.
		if (Utils.isEmpty(content)) {
			Dialog dlg = new AlarmDialog(mContext, mContext.getResources()
					.getString(R.string.please_input));
			dlg.show();
		} else {
			String url = mUrlPrefix;

			url += ("udid=" + Utils.getUdid());
			url += ("&receiver_udid=" + mReceiverUdid);
			url += ("&post_id=" + mPostId);
			// The target id is added only when setTarget gave a non-null value.
			if (mTargetMsgId != null) {
				url += ("&target_msg_id=" + mTargetMsgId);
			}
			try {
				// Only the message text is URL-encoded; if encoding throws, the content parameter
				// is dropped and the rest of the URL is still sent.
				url += ("&content=" + URLEncoder.encode(content, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "error when encoding : " + content);
			}
			url += ("&gps_x=" + Utils.getGPSX());
			url += ("&gps_y=" + Utils.getGPSY());
			mHelper.handleMessage(url);
		}
	}
}
