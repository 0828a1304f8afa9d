/*
 * Binds a feed of posts, held as JSON with a "post_list" array and an "items" count, to list rows
 * inflated from mur_item. getView passes every post to configUnencrypt, which fills the row and
 * hands off to configEncrypt when the post is marked encrypted and its postid has not been stored
 * as decrypted in the "decrypt" preferences. Row controls carry a ViewHolder tag with a key and
 * CommentArgs. onClick switches on that key to send vote requests through DingCaiHelper, open a
 * DecryptDialog, or open CommentActivity. Results come back through onValueChanged for vote
 * counts, onDecrypted for rebinding a row, and MurHandler for the comment count. MurHandler relies
 * on the static mCurView, which must be set before its message arrives.
 */
package com.soldadex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldadex.helper.DecryptCallBack;
import com.soldadex.helper.DingCaiHelper;
import com.soldadex.helper.ValueChangeCallBack;
import com.soldadex.murmur.CommentActivity;
import com.soldadex.murmur.DecryptDialog;
import com.soldadex.murmur.MidImageActivity;
import com.soldadex.murmur.MurApplication;
import com.soldadex.murmur.R;
import com.soldadex.murmur.ScoreDialog;
import com.soldadex.utils.CommentArgs;
import com.soldadex.utils.Constants;
import com.soldadex.utils.LruImageCache;
import com.soldadex.utils.Utils;
import com.soldadex.utils.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurListAdapter extends AbstractAdapter
implements View.OnClickListener,ValueChangeCallBack,DecryptCallBack {
	private String TAG = "MurListAdapter";

	/**
	 * getCount reads the "items" count and getItem indexes the "post_list" array, so the two must
	 * agree or rows past the array's end bind a null post.
	 */
	private JSONObject mData;
	
	private Activity mContext;
	/**
	 * onClick compares ViewHolder.key against these values. The keys array is indexed in the same
	 * order as the ding, cai and comment id arrays in setupButtons, so a loop index picks the
	 * right key.
	 */
	private int KEY_DING = 0;
	private int KEY_CAI = 1;
	private int KEY_COMMENT = 2;
	private int keys[] = {KEY_DING,KEY_CAI,KEY_COMMENT};
	
	/**
	 * These two keys are not in keys. KEY_CONTENT falls through to onClick's final branch, which
	 * opens the comment screen.
	 */
	private int KEY_CONTENT = 3;
	private int KEY_DECRYPT = 4;
	
	private DingCaiHelper mDCHelper;	
	/**
	 * Passed to ScoreDialog and CommentActivity so their messages reach MurHandler.
	 */
	private MurHandler mHandler = null;
	public static int COMMENT_CHANGED = 100;
	/**
	 * "get_mixed_post" shows the post tag, and "mine" shows the new upvote and comment badge.
	 * changeType sets it for rows bound after the change.
	 */
	private String mType = "get_mixed_post";	
	
	/**
	 * Static, so every adapter instance shares it. It names the row whose comment count MurHandler
	 * updates and is set in onClick and by the score button.
	 */
	private static View mCurView = null;
	/**
	 * Maps a postid to "decrypted" once the right key has been entered. configUnencrypt reads it
	 * to decide whether a post stays locked.
	 */
	private SharedPreferences mSettings;
	
	public MurListAdapter(Activity context,JSONObject data) {
		super();
		mContext = context;
		mData = data;
		mDCHelper = new DingCaiHelper(context,this);
		mHandler = new MurHandler();
		mSettings = mContext.getSharedPreferences("decrypt", Context.MODE_PRIVATE);
	}
	
	@Override
	public void setData(JSONObject data) {
		// Only swaps the reference, and does not call notifyDataSetChanged itself.
		mData = data;
	}
	
	@Override
	public void appendData(JSONObject data) {
		try {
			// When mData is null, a null first array goes to Utils.joinJSONArray. If data lacks
			// "items", post_list has already been replaced by then while "items" keeps its old
			// value.
			JSONArray array1 = mData != null ? mData.getJSONArray("post_list") : null;
			array1 = Utils.joinJSONArray(array1, data
					.getJSONArray("post_list"));
			if (mData == null) {
				// A new object starts at 0, so the sum below equals the appended count: for
				// example 0 + 10 gives 10, and 20 existing + 10 new gives 30.
				mData = new JSONObject().put("items", 0);
			}
			mData.put("post_list", array1);
			mData.put("items", mData.getInt("items")
					+ data.getInt("items"));
		} catch (JSONException e) {
			Log.i(TAG,"appendData error : " + e);
		}
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// Returns zero rows without data, and -1 when "items" is missing or not an int.
		if (mData == null) return count;
		
		count = -1;
		try {
			count = mData.getInt("items");
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		try {
			// A missing array or an index past its end throws JSONException, which is caught, so
			// null is returned.
			object = mData.getJSONArray("post_list").get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject object = (JSONObject)getItem(position);

		
		// Recycled rows keep their earlier visibilities and listeners, which is why the config
		// methods set them in both branches of most checks.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.mur_item, null);
		}
		
		// Locked posts also pass through here, since configUnencrypt calls configEncrypt itself.
		configUnencrypt(object,convertView);
		
		return convertView;
	}
	
	/**
	 * An index of -1 skips loading, so a recycled row keeps its previous avatar. Otherwise the URL
	 * ends with the index, so 7 gives "7.png". grayline serves as both placeholder and error
	 * image, loaded through a new ImageLoader over the shared queue and the LruImageCache
	 * singleton.
	 */
	private void setupAvatar(int post_avatar_index, View convertView) {
		if (post_avatar_index != -1) {

			NetworkImageView view = (NetworkImageView) convertView
					.findViewById(R.id.avatar);

			// 拼接出图片的url
			String imgURL = "http://images.example/media/soldadex/avatar/Archive/"
					+ post_avatar_index + ".png";
			LruImageCache lruImageCache = LruImageCache.instance();
			ImageLoader imageLoader = new ImageLoader(MurApplication
					.getQueue(), lruImageCache);
			view.setDefaultImageResId(R.drawable.grayline);
			view.setErrorImageResId(R.drawable.grayline);
			view.setImageUrl(imgURL, imageLoader);

		}
	}

	/**
	 * Shows the locked panel with the post's "secret" text. The decrypt button's CommentArgs holds
	 * the whole row and the post object, so onDecrypted can rebind that row later.
	 */
	private void configEncrypt(JSONObject object, View convertView) {
		View child = convertView.findViewById(R.id.mur_encrypt);
        child.setVisibility(View.VISIBLE);
        
        String postid = "";
        double gpsX = 0.0,gpsY = 0.0;
        TextView view = (TextView)child.findViewById(R.id.encrypt_content);
        String smallImageUrl = "NULL"; 
        // The first missing field stops the reads, and later values keep their defaults. For
        // example, a missing gps_x leaves both coordinates at 0.0 and smallImageUrl at "NULL".
        try {
			postid = object.getString("postid");
			view.setText(object.getString("secret"));
			gpsX = object.getDouble("gps_x");
			gpsY = object.getDouble("gps_y");
			smallImageUrl = object.getString("smallimageurl");
		} catch (JSONException e) {	
			e.printStackTrace();
		}
        
        Button button = (Button)child.findViewById(R.id.decrypt);
        ViewHolder holder = new ViewHolder(KEY_DECRYPT,new CommentArgs(postid, gpsX, gpsY, convertView,object));
        button.setTag(holder);
        button.setOnClickListener(this);
        
        Button imageButton = (Button)child.findViewById(R.id.ic);
        // The hint button appears only when the post has a small image, and tapping it only shows
        // a centered toast.
        if (!smallImageUrl.equalsIgnoreCase("NULL")) {
        	imageButton.setVisibility(View.VISIBLE);
        	imageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 Toast toast = Toast.makeText(mContext, mContext
								.getResources().getString(R.string.neihan),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
				}
			});
        } else {
        	imageButton.setVisibility(View.GONE);
        }
	}
	/**
	 * The label defaults to the mensao_star string. "suggest" uses cityname unless that is "NULL",
	 * "nearby" adds a suffix to the Utils.calDistance text, and any other type uses that text as
	 * is. An empty distance keeps the default.
	 */
	private String getDistance(double x,double y,JSONObject object) {
		String cityname = "NULL";
		String updatetype = "suggest";
		try {
			// cityname is read first, so if it is missing, updatetype is never read and stays
			// "suggest", which makes the label the default.
			cityname = object.getString("cityname");
			updatetype = object.getString("updatetype");
		} catch(JSONException e) {
		}

		String distance = mContext.getResources().getString(R.string.mensao_star);
		
		if (updatetype.equalsIgnoreCase("suggest")) {
			if (!cityname.equalsIgnoreCase("NULL")) {
				distance = cityname; 
			} 
		} else if (updatetype.equalsIgnoreCase("nearby")){
			String temp = Utils.calDistance(x, y);
			
			if (!TextUtils.isEmpty(temp)) {
				distance = temp + "内";
					
			}	
		} else {
			String temp = Utils.calDistance(x, y);
			if (!TextUtils.isEmpty(temp)) {
				distance = temp;
			}
		}
		
		return distance;
	}
	private void configUnencrypt(JSONObject object, View convertView) {
		View child = convertView.findViewById(R.id.mur);
		child.setVisibility(View.VISIBLE);
		View childEncrypt = convertView.findViewById(R.id.mur_encrypt);
		childEncrypt.setVisibility(View.GONE);
		
        // In the mixed feed, system posts get the system badge, "suggest" posts get the hottest
        // badge, and all others hide the tag. If a field is missing, the tag stays visible with
        // whatever background the recycled row had.
        View tagView = child.findViewById(R.id.tag);
        
        //自身主页的小红点
        View floatView = convertView.findViewById(R.id.floatview);
        if (mType == "get_mixed_post") {
        	tagView.setVisibility(View.VISIBLE);
        	try {
				String isSystemPost = object.getString("isSystemPost");
				if (isSystemPost.equalsIgnoreCase("YES")) {
					tagView.setBackgroundResource(R.drawable.system);
				} else {
					String updatetype = object.getString("updatetype");
					if (updatetype.equalsIgnoreCase("suggest")) { 
						tagView.setBackgroundResource(R.drawable.hottest);
					} else {
						tagView.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        } else {
        	tagView.setVisibility(View.GONE);
        }
        
        View mask = convertView.findViewById(R.id.mask);
        // The badge and mask appear when either new count is nonzero. For example, newupvote 3
        // with newcomment 0 shows "+3" and hides the divider and the comment part. On a JSON error
        // the badge is hidden but the mask keeps its previous state.
        if (mType == "mine") {
        	 try {
				int newupvotecount = object.getInt("newupvote");
				int newcommentcount = object.getInt("newcomment");
				if (newupvotecount == 0 && newcommentcount == 0) {
					floatView.setVisibility(View.GONE);
					mask.setVisibility(View.GONE);
				} else {
					
					floatView.setVisibility(View.VISIBLE);
					
					mask.setVisibility(View.VISIBLE);
					
					
					View whole = floatView.findViewById(R.id.new_upvote_whole);
					
					if (newupvotecount != 0) {
						whole.setVisibility(View.VISIBLE);
						TextView upvotecount =  (TextView) floatView.findViewById(R.id.new_upvote);
						upvotecount.setText("+" + newupvotecount);	
					} else {
						whole.setVisibility(View.GONE);
					}
					
					whole = floatView.findViewById(R.id.new_comment_whole);
					if (newcommentcount != 0) {
						// The divider shows only alongside the comment part.
						floatView.findViewById(R.id.div).setVisibility(View.VISIBLE);
						whole.setVisibility(View.VISIBLE);
						TextView commentcount = (TextView) floatView.findViewById(R.id.new_comment);	
						commentcount.setText("+" + newcommentcount);
					} else {
						View div = floatView.findViewById(R.id.div);
						div.setVisibility(View.GONE);
						whole.setVisibility(View.GONE);
					}
					
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				
				floatView.setVisibility(View.GONE);
			}
		} else {
			floatView.setVisibility(View.GONE);
		}

		TextView view = (TextView)child.findViewById(R.id.content);
        String postid = "";
        double gpsX = 0.0,gpsY = 0.0;
        int post_avatar_index = -1;
        // Stays false unless "isencrypted" is YES and the stored value for this postid is not
        // "decrypted". A missing "isencrypted" leaves "NO", so the post shows unlocked.
        boolean isencrypt = false;
        String encryptstr = "NO";
		try {
			encryptstr = object.getString("isencrypted"); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
        try {
			postid = object.getString("postid");
			
			String str = mSettings.getString(postid, "");
			if (encryptstr.equalsIgnoreCase("YES") && !str.equalsIgnoreCase("decrypted")) {
				isencrypt = true;
			}
			
			gpsX = object.getDouble("gps_x");
			gpsY = object.getDouble("gps_y");
			view.setText(object.getString("content"));
			post_avatar_index = object
					.getInt("post_avatar_index");
			CommentArgs args = new CommentArgs(postid, gpsX, gpsY, child, object);
			args.author = object.getString("authorudid");
			View commentView = child.findViewById(R.id.comment);
			
			// Locked rows clear their body and comment listeners, so a recycled row cannot keep
			// opening another post's comments.
			if (!isencrypt) {
				ViewHolder holder = new ViewHolder(KEY_CONTENT,args);
				child.setOnClickListener(this);
				child.setTag(holder);
				
				commentView.setOnClickListener(this);
				commentView.setTag(holder);
			} else {
				child.setOnClickListener(null);
				
				commentView.setOnClickListener(null);
			}
			
			
			TextView name = (TextView)child.findViewById(R.id.name);
	        name.setText(object.getString("post_name"));
		} catch(JSONException e) {
			
			// Any missing field among postid, coordinates, content, avatar index, authorudid and
			// post_name ends the block here. Later values keep their defaults, and listeners and
			// name keep the recycled row's state.
			view.setText("None");
		}
        

        
        View attach = child.findViewById(R.id.attach);
        TextView attachTxt1 = (TextView)child.findViewById(R.id.attachtext1);
        TextView attachTxt2 = (TextView)child.findViewById(R.id.attachtext2);
        TextView attachTxt3 = (TextView)child.findViewById(R.id.attachtext3);
        
        
		// The attachment row shows only when all three attach texts are present.
		try {
			String txt1 = object.getString("attachtext1");
			String txt2 = object.getString("attachtext2");
			String txt3 = object.getString("attachtext3");
			attachTxt1.setText(txt1);
			attachTxt2.setText(txt2);
			attachTxt3.setText(txt3);
			attach.setVisibility(View.VISIBLE);
		} catch (JSONException e1) {
			attach.setVisibility(View.GONE);
		}
		
		// A locked post hides its content and image box and fills the encrypted panel. An unlocked
		// post hides that panel and loads its mid image.
		if (isencrypt) {
			view.setVisibility(View.GONE);
			
			configEncrypt(object, convertView);
			
			View imageBox = child.findViewById(R.id.image_box);
			imageBox.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			
			convertView.findViewById(R.id.mur_encrypt).setVisibility(View.GONE);
			
			setupImage(child, object);
		}
        
		setupAvatar(post_avatar_index,child);		
		// The two arrays are parallel, and a missing or non-int count shows "0".
		int buttons[] = {R.id.ding_count,R.id.cai_count, R.id.comment_count};
		String keys[] = {"upvotecount","downvotecount","commentcount"};
		for (int i = 0;i < buttons.length;i++) {
			TextView view2 = (TextView)child.findViewById(buttons[i]);
			
	        try {
				int count = object.getInt(keys[i]);
				view2.setText(Utils.getDisplayNo(count));
			} catch (JSONException e) {
				view2.setText("0");
			}
	
		}

        // 没有评论的情况
		try {
			// With zero comments, the count is hidden and the comment button is centered with its
			// pressed background. addRule with 0 removes the left alignment.
			// setCommentCountVisible reverses all of this, and recycled rows need both branches.
			if (object.getInt("commentcount") == 0) {
				View view2 = child.findViewById(R.id.comment_count);
				view2.setVisibility(View.GONE);
				
				View commentBtn = child
						.findViewById(R.id.comment);
			
				
				commentBtn.setBackgroundResource(R.drawable.comment_pressed);
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)commentBtn.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
				commentBtn.setLayoutParams(lp);
				
				
			} else {
				setCommentCountVisible(child);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}


		TextView timeView = (TextView) child.findViewById(R.id.time);
		try {
			timeView.setText(object.getString("timestring"));
		} catch (JSONException e) {
			timeView.setText("");
		}
		
		TextView distanceView = (TextView) child.findViewById(R.id.distance);
		// Uses the coordinates read above, which are 0.0 if they were missing.
		distanceView.setText(getDistance(gpsX, gpsY, object));
		

		// Vote state and listeners depend on isencrypt, so locked posts get no vote listeners.
		setupButtons(child, postid, gpsX, gpsY, object,isencrypt);
	}

	/**
	 * The inverse of the zero-comment layout. It is static so MurHandler can call it.
	 */
	private static void setCommentCountVisible(View child) {
		View view2 = child.findViewById(R.id.comment_count);
		view2.setVisibility(View.VISIBLE);

		View commentBtn = child.findViewById(R.id.comment);

		commentBtn.setBackgroundResource(R.drawable.comment_btn);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) commentBtn
				.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		commentBtn.setLayoutParams(lp);
	}

	@SuppressLint("NewApi")
	public static void setAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			view.startAnimation(alphaAnimation);
		} else {
			view.setAlpha(alpha);
		}
	}

	private void setupButtons(View child, String postid, double x, double y,JSONObject object,boolean isencrypt) {
		int buttons[] = {R.id.ding,R.id.cai,R.id.comment};
		int buttons2[] = { R.id.ding_outer, R.id.cai_outer, R.id.comment_outer };
		
		
		String isUpvoted = "NO";
		String isDownvoted = "NO";
		// If isUpvoted is missing, both stay "NO". If only isDownvoted is missing, the upvote
		// state is still applied.
		try {
			isUpvoted = object.getString("isUpvoted");
			isDownvoted = object.getString("isDownvoted");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
        Button button = (Button)child.findViewById(buttons[0]);
        if (isUpvoted.equalsIgnoreCase("YES")) {
        
        	button.setBackgroundResource(R.drawable.upvote_pressed);
        	
        	
        } else {
        
        	button.setBackgroundResource(R.drawable.upvote_nopress);
        
        	
        }
        
        button = (Button)child.findViewById(buttons[1]);
        if (isDownvoted.equalsIgnoreCase("YES")) { 
        	
        	button.setBackgroundResource(R.drawable.downvote_pressed);
        	
        } else {
        
        	button.setBackgroundResource(R.drawable.downvote_nopress);
        	
        
        }
        
        
        
        
		// The bound length-1 runs i = 0 and 1, so only ding and cai are wired here, while
		// configUnencrypt wires the comment button. Each tag's attachedView is the row, which lets
		// onValueChanged find its counters.
		for (int i = 0; i < buttons.length-1; i++) {
			Button btn = (Button) child.findViewById(buttons[i]);

			View view = child.findViewById(buttons2[i]);
	
            if (!isencrypt) {
				ViewHolder holder = new ViewHolder();
				holder.key = this.keys[i];
			
				CommentArgs args = new CommentArgs();
				args.postid = postid;
				args.gpsX = x;
				args.gpsY = y;
				args.attachedView = child;
				holder.value = args;
				btn.setTag(holder);
				view.setTag(holder);
				
				btn.setOnClickListener(this);
				view.setOnClickListener(this);

            } else {
            	btn.setOnClickListener(null);
				view.setOnClickListener(null);
			
            }
			

		}

	}

	/**
	 * A "midimageurl" that is missing or "NULL" hides the image box. If only "content" is missing,
	 * the URL was already read before the exception, so the image still shows.
	 */
	private void setupImage(View child, JSONObject object) {
		String url = "NULL";
		try {
			url = object.getString("midimageurl");
			Log.d(TAG, "content=" + object.getString("content"));
			Log.d(TAG, "midImageUrl=" + url);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		View view = child.findViewById(R.id.image_box);
		NetworkImageView imgView = (NetworkImageView) child
				.findViewById(R.id.network_image_view);
		if (!url.equalsIgnoreCase("NULL")) {
			view.setVisibility(View.VISIBLE);

			LruImageCache lruImageCache = LruImageCache.instance();
			ImageLoader imageLoader = new ImageLoader(MurApplication
					.getQueue(), lruImageCache);

			imgView.setDefaultImageResId(R.drawable.grayline);
			imgView.setErrorImageResId(R.drawable.grayline);

			imgView.setImageUrl(url, imageLoader);
			final String imageUrl = url;
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the full image screen with the URL as an extra.
					Intent intent = new Intent(mContext, MidImageActivity.class);
					mContext.startActivity(intent.putExtra(Constants.IMAGEURL, imageUrl));
				}
			});

			// 打分按钮
			Button btn = (Button) child.findViewById(R.id.score_btn);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// mCurView is set before the dialog opens, so a COMMENT_CHANGED message
					// updates this row.
					mCurView = child;
					showScoreView(object);
				}
			});

		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Gives the dialog mHandler so its messages reach MurHandler.
	 */
	private void showScoreView(JSONObject object) {
		ScoreDialog dlg = new ScoreDialog(mContext,object);
		dlg.setHandler(mHandler);
		dlg.show();
	}

	/**
	 * The dialog gets the row and the post object and returns both to onDecrypted with the entered
	 * key. The title feature is requested before show.
	 */
	private void decrypt(View v,Object thing) {
		DecryptDialog dlg = new DecryptDialog(mContext,v,thing);
		dlg.setDelegate(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dlg.show();
	}
	/**
	 * Relies on mCurView having been set. On COMMENT_CHANGED, a hidden count means zero comments,
	 * so the count is revealed and set to "1". Otherwise the shown text must parse as an integer
	 * and is incremented, so "4" becomes "5".
	 */
	static final class MurHandler extends Handler {
		public MurHandler() {
			
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == COMMENT_CHANGED) {
				TextView view = (TextView)mCurView.findViewById(R.id.comment_count);
				
				String number = "1";
				
				if (view.getVisibility() == View.GONE) {
					setCommentCountVisible(mCurView);
				} else {
					number = "" + (Integer.parseInt((String)view.getText()) + 1);
				}
				view.setText(number);
				
			}
		}

	}

	/**
	 * Affects only rows bound after the call.
	 */
	public void changeType(String type) {
		mType = type;
	}

	@Override
	public void onClick(View v) {
		// Views without a ViewHolder tag are ignored. The query carries the postid and the device
		// udid.
		ViewHolder holder = (ViewHolder)v.getTag();
		
		if (holder != null) {
			int key = holder.key;
			CommentArgs args = (CommentArgs)holder.value;
			
			View view = args.attachedView;
			String postid = args.postid;
			
			String params = "postid=" + postid;
			params = params + "&udid=" + Utils.getUdid();
			if (key == KEY_DING) {
				// DingCaiHelper gets the row view and sends the outcome to onValueChanged.
				mDCHelper.serverOp(Constants.HOST+"upvote_post?" + params, key,view);
			} else if (key == KEY_CAI) {
				mDCHelper.serverOp(Constants.HOST+"downvote_post?" + params, key, view);
			} else if (key == KEY_DECRYPT) {
				decrypt(view, args.thing);
			} else{
				
			
				// KEY_CONTENT and any other key open comments with the post JSON as a string. The
				// static handler and mCurView are set before starting, so the count update lands
				// on this row.
				Intent intent = new Intent(mContext,CommentActivity.class);
				intent.putExtra(Constants.POSTDATA, args.thing.toString());
				CommentActivity.mHandler = mHandler;
				mCurView = args.attachedView;
				mContext.startActivity(intent);
			
			}
		}
		
		
	}

	@Override
	public void onValueChanged(Object object) {
		Object[] args = (Object[])object;
		
		View view = (View)args[0];
		JSONObject obj = (JSONObject)args[1];
		TextView ding_txt = (TextView) view
				.findViewById(R.id.ding_count);
		TextView cai_txt = (TextView) view
				.findViewById(R.id.cai_count);
		
		try {
			
			ding_txt.setText(obj.getString("up"));
			cai_txt.setText(obj.getString("down"));
			
			String result = obj.getString("result");
			if (result.equalsIgnoreCase("success")) {
				String message = obj.getString("message");
				
				View ding = view.findViewById(R.id.ding);
				View cai = view.findViewById(R.id.cai);
				if (message.equalsIgnoreCase(mContext.getResources().getString(R.string.ding))) {
					ding.setBackgroundResource(R.drawable.upvote_pressed);
					cai.setBackgroundResource(R.drawable.downvote_nopress);
				} else if (message.equalsIgnoreCase(mContext.getResources().getString(R.string.cai))){
					cai.setBackgroundResource(R.drawable.downvote_pressed);
					ding.setBackgroundResource(R.drawable.upvote_nopress);
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onDecrypted(String key, View v, Object thing) {
		JSONObject object = (JSONObject)thing;
		String encryptkey  = "";
		String postid = "";
		try {
			encryptkey = object.getString("key");
			postid = object.getString("postid");
		} catch (JSONException e) {
			
		}
		
		String txt = "";
		if (key.equals(encryptkey)) {

			SharedPreferences.Editor e = mSettings.edit();
			e.putString(postid, "decrypted");
			// The value is written before rebinding, so configUnencrypt's lookup returns
			// "decrypted" and shows the content.
			e.commit();

			configUnencrypt(object, v);

			txt = mContext.getResources().getString(R.string.decrypt_success);
		} else {
			txt = mContext.getResources().getString(R.string.decrypt_die);
		}

		Toast toast = Toast.makeText(mContext,
				txt, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}	
}
