/*
 * Provides a dialog that asks for a key and returns it to the caller along with the view and item
 * given at construction, so the caller knows which entry the key applies to. The delegate must be
 * set before the confirm button is pressed. An empty key shows a failure toast and keeps the
 * dialog open, while the other button closes it without any callback.
 */
package com.soldadex.murmur;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.soldadex.helper.DecryptCallBack;

public class DecryptDialog extends Dialog{

	private Context mContext;
	private DecryptCallBack mDelegate;
	private EditText mKeyEdit;
	
	/**
	 * The view and the item are only stored here and passed back unchanged in onDecrypted.
	 */
	private View mAffectedView;
	private Object mAffectedItem;
	
	public DecryptDialog(Context context, View v, Object obj) {
		super(context, R.style.add_dialog);
		mContext = context;
		mAffectedView = v;
		mAffectedItem = obj;
	}
	
	public void setDelegate(DecryptCallBack del){
		mDelegate = del;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.decrypt_dialog);
		setupViews();
	}
	
	private void setupViews(){
		mKeyEdit = (EditText)findViewById(R.id.secret_hint);
		
		Button nosee = (Button)findViewById(R.id.nosee);
		nosee.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		Button hehe = (Button)findViewById(R.id.hehe);
		hehe.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String key = mKeyEdit.getText().toString().trim();
				
				// Trimming makes a key of only spaces count as empty.
				if(key.isEmpty()){
					Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.decrypt_fail), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					// The dialog is dismissed first, so the callback runs after the dialog has
					// started to close.
					dismiss();
					mDelegate.onDecrypted(key, mAffectedView, mAffectedItem);
				}
			}
		});
	}
}
