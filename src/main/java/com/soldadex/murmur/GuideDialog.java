/*
 * Shows a help dialog once for each type key. The static show reads a flag for the key from the
 * "guide" preferences, which defaults to true, shows the dialog, and stores false so later calls
 * with the same key do nothing.
 */
package com.soldadex.murmur;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class GuideDialog extends Dialog{

	private String mType;
	
	public GuideDialog(Context context, String type) {
		super(context, R.style.add_dialog);
		// The window feature is requested in the constructor because it must be set before
		// onCreate calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mType = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_dialog);
		TextView content = (TextView)findViewById(R.id.content);
		// A type other than main, post or msg keeps the layout's own text.
		if(mType.equalsIgnoreCase("main")){
			content.setText(R.string.guide_mainview);
		}else if(mType.equalsIgnoreCase("post")){
			content.setText(R.string.guide_post);
		}else if(mType.equalsIgnoreCase("msg")){
			content.setText(R.string.guide_msg);
		}
		Button iknow = (Button)findViewById(R.id.btn_iknow);
		iknow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public static void show(Context context, String type){
		SharedPreferences setting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		boolean show = setting.getBoolean(type, true);
		if(show){
			GuideDialog dlg = new GuideDialog(context, type);
			dlg.show();
			SharedPreferences.Editor edit = setting.edit();
			edit.putBoolean(type, false);
			// commit writes the flag at once, so a second call right away already sees false.
			edit.commit();
		}
	}

}
