/*
 * Dialog that asks for a key and a secret to lock a post. The confirm button trims both fields
 * and, only when both are non-empty, hands them to the PostEncryptCallBack set through setDelegate
 * and then closes. Otherwise it shows a failure toast and stays open for another try. The other
 * button closes without calling the delegate, so the post stays unlocked.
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

import com.soldadex.helper.PostEncryptCallBack;

public class PostEncryptDialog extends Dialog {
    
    private EditText mKeyEdit;
    private EditText mSecretEdit;
    /**
     * Kept so the click listeners can build toasts and read strings from the caller's resources.
     */
    private Context mContext;
    
    private PostEncryptCallBack mDelegate;
    
    public PostEncryptDialog(Context context) {
        super(context, R.style.add_dialog);
        mContext = context;
    }
    
    public void setDelegate(PostEncryptCallBack del) {
        mDelegate = del;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_encrypt_dialog);
        
        setupViews();
    }
    
    private void setupViews() {
        mKeyEdit = (EditText)findViewById(R.id.key_hint);
        mSecretEdit = (EditText)findViewById(R.id.secret_hint);
        
        Button nofun = (Button) findViewById(R.id.nofun);
        nofun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PostEncryptDialog.this.dismiss();
            }
        });
        Button tryonce = (Button) findViewById(R.id.tryonce);
        tryonce.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String key = mKeyEdit.getText().toString().trim();
                String secret = mSecretEdit.getText().toString().trim();
                // A field holding only spaces trims to empty and fails this check.
                if (key.isEmpty() || secret.isEmpty()) {
                    Toast toast = Toast.makeText(mContext, mContext.getResources().
                            getString(R.string.encrypt_fail),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The delegate gets the values before the dialog closes, so setDelegate must
                    // have been called first.
                    mDelegate.onPostEncrypted(key, secret);
                    PostEncryptDialog.this.dismiss();
                    Toast toast = Toast.makeText(mContext, mContext.getResources().
                                getString(R.string.encrypt_success),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }
}
