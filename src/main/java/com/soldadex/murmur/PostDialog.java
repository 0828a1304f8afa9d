/*
 * Dialog with a radio group of view counts. Whenever a button becomes checked, its label text goes
 * to the ValueChangeCallBack set through setDelegate, and PostActivity uses that label as the
 * initvalue of a post.
 */
package com.soldadex.murmur;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.soldadex.helper.ValueChangeCallBack;

public class PostDialog extends Dialog {
    protected static final String TAG = "PostDialog";
    
    private ValueChangeCallBack mDelegate;
    
    public PostDialog(Context context) {
        super(context, R.style.add_dialog);
    }
    
    public void setDelegate(ValueChangeCallBack ini) {
        mDelegate = ini;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_dialog);
        
        setupViews();
    }
    
    private void setupViews() {
        RadioGroup group = (RadioGroup)findViewById(R.id.group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the newly checked button. The delegate is called with no null
                // check, so setDelegate must come before the user taps, and the dialog stays open
                // afterwards.
                RadioButton btn = (RadioButton) findViewById(checkedId);
                mDelegate.onValueChanged((String) btn.getText());
            }
        });
    }
}
