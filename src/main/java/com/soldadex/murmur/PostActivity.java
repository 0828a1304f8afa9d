/*
 * Screen for composing a post and uploading it as one multipart request. The text comes from the
 * editor, the view count from PostDialog and an optional key and secret from PostEncryptDialog; a
 * location toggle and an optional picture are added before publishPost sends every field. Pictures
 * come from the gallery or the camera through startActivityForResult, and both write to a fixed
 * file on external storage. onActivityResult decodes that file for the preview and records it in
 * mSaveFile, and camera shots go on to a separate crop step. When the server answers, onPostDone
 * shows the message, returns the result to MainActivity and closes the screen.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soldadex.helper.AlarmDialog;
import com.soldadex.helper.AlarmDialogDelegate;
import com.soldadex.helper.PostEncryptCallBack;
import com.soldadex.helper.ValueChangeCallBack;
import com.soldadex.utils.Constants;
import com.soldadex.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends Activity implements OnClickListener, 
        ValueChangeCallBack, PostEncryptCallBack, AlarmDialogDelegate {
    
    /**
     * Endpoint that publishPost posts all form fields to.
     */
    private String mUrlPrefix = Constants.HOST + "create_post";
    
    EditText mEdit;
    TextView mLeftWords;
    private Button mPhotoBtn;
    
    /**
     * Picture to upload: null until a pick decodes, then temp.png, or temp2.png after a successful
     * crop.
     */
    private File mSaveFile;
    /**
     * Request codes that onActivityResult uses to tell results apart; the gallery pick uses 0.
     */
    private final int TAKE_PICTURE = 100;
    private final int CROP = 101;
    private final int SELECT_PICTURE = 0;
    /**
     * Side in pixels of the square image asked of both the gallery picker and the crop activity.
     */
    private final int CROP_SIZE = 480;
    
    private ProgressDialog mProgressDialog;
    private AlarmDialog mDialog;
    
    private TextView mTextInitValue;
    /**
     * Sent as the initvalue field; onValueChanged replaces it with the raw label chosen in
     * PostDialog.
     */
    private String mInitValue = "500"; // 默认500浏览
    
    /**
     * When false, publishPost sends 0.0 for both coordinates instead of the device position.
     */
    private boolean mEnableLoc = true;
    private Button mEncryptBtn;
    
    private String TAG = "PostActivity";
    // 加密Murmur时的验证
    private String mKey = null;
    /**
     * Sent only while mKey is non-null, so clearing mKey alone turns encryption off even though
     * this value stays set.
     */
    private String mSecret;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post);
        setupNaviBar();
        configEdit();
        setupOthers();
    }
    
    @Override  
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override  
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onDestroy() {
        // Running on the UI thread here, runOnUiThread inside dismissDialog acts at once, so open
        // dialogs close before super.onDestroy.
        mSaveFile = null;
        dismissDialog();
        super.onDestroy();
    }
    
    private void setupNaviBar() {
        ((TextView)findViewById(R.id.textview_title)).setBackgroundResource(R.drawable.mur);
        Button leftBtn = (Button)findViewById(R.id.btn_left);
        leftBtn.setBackgroundResource(R.drawable.white_backbtn);
        leftBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exit();
            }
        });
        Button rightBtn = (Button)findViewById(R.id.btn_right);
        rightBtn.setBackgroundResource(R.drawable.white_checkmark);
        rightBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                publishPost();
            }
        });
    }
    
    public void onBackPressed () {
        exit();
    }
    
    private void exit () {
        // The trimmed length decides: 11 or more characters open a confirmation dialog, while 10
        // or fewer leave at once.
        int wordsLen = mEdit.getText().toString().trim().length();
        if (wordsLen > 10) {
            mDialog = new AlarmDialog(this, getResources()
                    .getString(R.string.cancel_post),
                    getResources().getString(
                            R.string.report_yes),
                    getResources().getString(
                            R.string.goon_post));
            // This activity gets the dialog's button presses through onBtnOneClicked and
            // onBtnTwoClicked.
            mDialog.setDelegate(this);
            mDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBtnOneClicked() {
        // Leaves without posting and discards the draft.
        finish();
    }
    
    private void dismissDialog() {
        // Posting to the UI thread lets this run from any caller, and nulling the fields makes a
        // second call do nothing.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }
    
    @Override
    public void onBtnTwoClicked() {
        // Closes only the dialog, so the user keeps editing.
        dismissDialog();
    }
    
    private void publishPost() {
        // Text made only of spaces trims to empty, which shows a prompt and sends nothing.
        String content = mEdit.getText().toString().trim();
        if (Utils.isEmpty(content)) {
            Dialog dlg = new AlarmDialog(this,getResources().
                    getString(R.string.please_input));
            dlg.show();
        } else {
            RequestParams params = new RequestParams();
            params.put("udid", Utils.getUdid());
            params.put("content", content);
            params.put("isencrypted", "NO");
            params.put("initvalue", getInitValue());
            params.put("network", Utils.getNetwork());
            params.put("os_version", Utils.getOsVersion());
            params.put("os_type", Utils.getOsType());
            params.put("app_version", Utils.getAppVersion());
            // With no known city, a string resource is sent in its place.
            String cityName = Utils.getCity();
            if (Utils.isEmpty(cityName)) {
                cityName = getResources().getString(R.string.mensao_star);
            }
            params.put("cityname", cityName);
            if (mEnableLoc) {
                params.put("gps_x", "" + Utils.getGPSX());
                params.put("gps_y", "" + Utils.getGPSY());
            } else {
                params.put("gps_x", "0.0");
                params.put("gps_y", "0.0");
            }
            // When mKey is null, empty strings are sent so the request always carries all three
            // fields.
            if (mKey != null) {
                params.put("isencrypted", "YES");
                params.put("key", mKey);
                params.put("secret", mSecret);
            } else {
                params.put("isencrypted", "NO");
                params.put("key", "");
                params.put("secret", "");
            }
            // An image part is always attached: the chosen file if it still exists, else the
            // bundled asset 1_1.png; a failure is only logged and the post goes without it.
            if (mSaveFile != null && mSaveFile.exists()) {
                try {
                    params.put("originimage", mSaveFile);
                }catch (FileNotFoundException e) {
                    Log.w(TAG, "picture not exist : " + e);
                }
            } else {
                try {
                    params.put("originimage", getAssets().open("1_1.png"), "1_1.png");
                }catch (IOException e) {
                    Log.w(TAG, "1_1.png not exist : " + e);
                }
            }
            Log.d(TAG, "params: " + params);
            // 120000 ms is two minutes.
            MurApplication.getHttpClient().setTimeout(120000);
            MurApplication.getHttpClient().post(mUrlPrefix, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject data) {
                    Log.d(TAG, "post success : " + data.toString());
                    // A reply missing "result" leaves both values empty, since the exception skips
                    // the read of "message".
                    String result = "";
                    String msg = "";
                    try {
                        result = data.getString("result");
                        msg = data.getString("message");
                    } catch (JSONException e) {
                    }
                    onPostDone(msg, result);
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    Log.w(TAG, "post fail : " + e);
                    // A null result tells MainActivity that the post failed.
                    onPostDone(getResources().getString(R.string.post_fail), null);
                }
            });
            // This progress dialog is indeterminate and can't be cancelled, so it stays until
            // onPostDone calls dismissDialog.
            mProgressDialog = ProgressDialog.show(this, "Loading...", getResources()
                    .getString(R.string.progress_content), true, false);
        }
    }
    
    private void onPostDone(String title, String result) {
        dismissDialog();
        // The toast uses the application context, so it stays visible after finish() closes this
        // screen.
        Toast toast = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Intent intent = new Intent(PostActivity.this, MainActivity.class);
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    private String getInitValue() {
        return mInitValue;
    }
    
    private void configEdit() {
        mEdit = (EditText) findViewById(R.id.edit_post);
        mLeftWords = (TextView) findViewById(R.id.left_words);
        mEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Counts the raw, untrimmed text against 120: 100 characters show 20, and 130 show
                // -10.
                int leftWords = 120 - s.length();
                mLeftWords.setText("" + leftWords);
            }
            
        });
    }
    
    private void setupOthers() {
        mPhotoBtn = (Button)findViewById(R.id.take_photo);
        // Tags route these buttons inside onClick(View).
        mPhotoBtn.setTag("photo");
        mPhotoBtn.setOnClickListener(this);
        
        Button locBtn = (Button)findViewById(R.id.switch_location);
        locBtn.setTag("loc");
        locBtn.setOnClickListener(this);
        
        mEncryptBtn = (Button)findViewById(R.id.encrypt);
        mEncryptBtn.setTag("encrypt");
        mEncryptBtn.setOnClickListener(this);
        
        View viewers = findViewById(R.id.viewers);
        // PostDialog reports the chosen view count back through onValueChanged.
        viewers.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PostDialog dialog = new PostDialog(PostActivity.this);
                dialog.setDelegate(PostActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        });
        
        mTextInitValue = (TextView)findViewById(R.id.text_init_value);
    }

    public void onClick(View v) {
        // Only views given a String tag in setupOthers reach here; the tag picks the branch.
        String tag = (String) v.getTag();
        if (tag.equalsIgnoreCase("photo")) {
            CharSequence[] items = { getResources().getString(R.string.gallery),
                    getResources().getString(R.string.camera) };
            new AlertDialog.Builder(this).setTitle(getResources().
                    getString(R.string.choosepic)).setItems(items,
                            new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            // which follows the order of items: 0 is the gallery and 1 is the
                            // camera.
                            pickPicture(which);
                        }
                    }).create().show();
        } else if (tag.equalsIgnoreCase("loc")) {
            // Flips the location flag and swaps the icon to match; the new state applies to the
            // next publishPost.
            mEnableLoc = !mEnableLoc;
            String toastText;
            if (mEnableLoc) {
                toastText = getResources().getString(R.string.shareloc);
                v.setBackgroundResource(R.drawable.location_enable);
            } else {
                toastText = getResources().getString(R.string.noshareloc);
                v.setBackgroundResource(R.drawable.location_disable);
            }
            Toast toast = Toast.makeText(getApplicationContext(),
                    toastText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 200);
            toast.show();
        } else if (tag.equalsIgnoreCase("encrypt")) {
            // The button toggles: with no key it opens the key dialog, and with a key it clears
            // it.
            if (mKey == null) {
                PostEncryptDialog dlg = new PostEncryptDialog(this);
                dlg.setDelegate(this);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.show();
            } else {
                mKey = null;
                mEncryptBtn.setBackgroundResource(R.drawable.lock_unlocked);
                Toast toast = Toast.makeText(this, R.string.cancel_encrypt, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 200);
                toast.show();
            }
        }
    }
    
    
    /**需要用户对SD卡的读写权限**/
    private void pickPicture(int which) {
        // Both sources need mounted external storage; without it, only an alert is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 获取相机照片存放路径
            String saveDirStr = Environment.getExternalStorageDirectory() + "/temple";
            File saveDir = new File(saveDirStr);
            // 没有目录就新建目录
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }
            // Both sources write to temple/temp.png, the file that onActivityResult reads back.
            File saveFile = new File(saveDir, "temp.png");
            if (which == 0) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The picker is asked to crop to a square CROP_SIZE image itself, so gallery
                // results skip cropImage.
                intent.putExtra("crop", "true"); //$NON-NLS-1$//$NON-NLS-2$
                intent.putExtra("aspectX", 1); //$NON-NLS-1$
                intent.putExtra("aspectY", 1); //$NON-NLS-1$
                intent.putExtra("outputX", CROP_SIZE); //$NON-NLS-1$
                intent.putExtra("outputY", CROP_SIZE); //$NON-NLS-1$
                intent.putExtra("output", Uri.fromFile(saveFile));
                intent.putExtra("outputFormat", "PNG");
                startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_PICTURE);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its full photo here, and the photo is cropped in a later step.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
                startActivityForResult(intent, TAKE_PICTURE);
            }
        } else {
            Dialog dlg = new AlarmDialog(this,getResources().
                    getString(R.string.nosdcard));
            dlg.show();
        }
    }
    
    /*拍照后，使用系统自己的crop*/
    private void cropImage(int size) {
        // Reads mSaveFile, which onActivityResult has just pointed at temp.png, and writes the
        // square result to temp2.png.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(mSaveFile), "image/*"); //$NON-NLS-1$ //$NON-NLS-2$
        intent.putExtra("crop", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        intent.putExtra("aspectX", 1); //$NON-NLS-1$
        intent.putExtra("aspectY", 1); //$NON-NLS-1$
        intent.putExtra("outputX", size); //$NON-NLS-1$
        intent.putExtra("outputY", size); //$NON-NLS-1$
        File cropFile = new File(Environment.getExternalStorageDirectory() +
                "/temple/temp2.png");
        intent.putExtra("output", Uri.fromFile(cropFile)); // 保存图片
        intent.putExtra("outputFormat", "PNG");
        startActivityForResult(intent, CROP);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The result is read from the fixed file on storage, not from the data intent.
        if (requestCode == TAKE_PICTURE || requestCode == SELECT_PICTURE) {
            if (resultCode != RESULT_OK) {
                Log.w(TAG, "take picture error code: " + resultCode);
                return;
            }
            File picked = new File(Environment.getExternalStorageDirectory() + "/temple/temp.png");
            if (picked.exists()) {
                // An image that can't be read leaves the previous preview and mSaveFile too.
                Bitmap photo = BitmapFactory.decodeFile(picked.getPath());
                if (photo == null) {
                    return;
                }
                mSaveFile = picked;
                Log.d(TAG, "bitmap width, height :" + photo.getWidth() + ";" + photo.getHeight());
                mPhotoBtn.setBackgroundDrawable(new BitmapDrawable(getResources(), photo));
                // Only camera shots go on to crop; a gallery pick was already cropped by the
                // picker.
                if (requestCode == TAKE_PICTURE) {
                    cropImage(CROP_SIZE);
                }
            }
        } else if (requestCode == CROP){
            if (resultCode != RESULT_OK) {
                Log.w(TAG, "crop picture error code: " + resultCode);
                return;
            }
            // After a successful crop, the upload source switches to the cropped file; a crop that
            // wrote nothing readable keeps the picture already shown.
            File cropped = new File(Environment.getExternalStorageDirectory() +
                    "/temple/temp2.png");
            Bitmap photo = BitmapFactory.decodeFile(cropped.getPath());
            if (photo == null) {
                return;
            }
            mSaveFile = cropped;
            mPhotoBtn.setBackgroundDrawable(new BitmapDrawable(getResources(), photo));
            Log.d(TAG, "bitmap width,height :" + photo.getWidth() + ";" + photo.getHeight());
        }
        // Hands every result, handled or not, to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onValueChanged(Object value) {
        String text = (String) value;
        // The raw label is kept for the upload; only the displayed text is shortened.
        mInitValue = text;
        // Labels are shortened for display: "1000" shows as 1千 and "10000" as 1万; any other value
        // shows as it came.
        if (text.equalsIgnoreCase("1000")) {
            text = "1千";
        } else if (text.equalsIgnoreCase("5000")) {
            text = "5千";
        } else if (text.equalsIgnoreCase("10000")) {
            text = "1万";
        }
        mTextInitValue.setText(text);
    }

    public void onPostEncrypted(String key, String secret) {
        mKey = key;
        mSecret = secret;
        // A null key leaves the lock icon as it was.
        if (mKey != null) {
            mEncryptBtn.setBackgroundResource(R.drawable.lock_locked);
        }
    }
}
