/*
 * Backs the comment list of a CommentActivity with a JSON object that holds a "comments" array and
 * an "items" count, and fills "comment_item" rows with text, upvote count, time, host marker, name
 * and avatar. The adapter is also the click listener for the row text and the upvote button, and
 * the callback for a DingCaiHelper. A button tap builds a vote URL from the ids stored in the
 * button's tag and the helper performs the request. onValueChanged then writes the returned count
 * and heart state into the same row view. Tapping a row opens a CommentDialog addressed to that
 * comment's author.
 */
package com.soldadex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldadex.helper.DingCaiHelper;
import com.soldadex.helper.ValueChangeCallBack;
import com.soldadex.murmur.CommentActivity;
import com.soldadex.murmur.CommentDialog;
import com.soldadex.murmur.MurApplication;
import com.soldadex.murmur.R;
import com.soldadex.utils.CommentArgs;
import com.soldadex.utils.Constants;
import com.soldadex.utils.LruImageCache;
import com.soldadex.utils.Utils;
import com.soldadex.utils.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends AbstractAdapter implements View.OnClickListener,ValueChangeCallBack{
	private String TAG = "CommentListAdapter";
	private JSONObject mData;
	private Context mContext;
	/**
	 * Sends vote requests and reports their results back through onValueChanged.
	 */
	private DingCaiHelper mDCHelper;
	private int KEY_DING = 0, KEY_CAI = 1;
	/**
	 * Indexed in step with the button ids in setupButtons; that array holds only R.id.ding, so
	 * only KEY_DING is ever attached to a button.
	 */
	private int[] keys = new int[]{KEY_DING, KEY_CAI};
	
	public CommentListAdapter(Context context, JSONObject data) {
		mContext = context;
		mData = data;
		mDCHelper = new DingCaiHelper(context, this);
	}

	public void setData(JSONObject data){
		mData = data;
	}
	@Override
	public void appendData(JSONObject data) {
		// Same merge as in the other list adapters, on the "comments" array: the held and page
		// "items" counts are summed, so 20 plus 10 gives 30.
		try {
			JSONArray originArray = null;
			
			if (mData != null) {
				originArray = mData.getJSONArray("comments");
			} else {
				mData = new JSONObject().put("items", 0);
			}
			mData.put("comments", Utils.joinJSONArray(originArray, data.getJSONArray("comments")));
			mData.put("items", mData.getInt("items")+data.getInt("items"));
		} catch (JSONException e) {
			Log.i(TAG, "appendData error : " + e);
		}
		
	}

	@Override
	public int getCount() {
		if (mData == null)
			return 0;
		// Stays -1 when "items" is missing or not a number.
		int ret = -1;
		try {
			ret = mData.getInt("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public Object getItem(int arg0) {
		Object ret = null;
		try{
			ret = mData.getJSONArray("comments").get(arg0);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		return ret;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.comment_item, null);
		}
		
		TextView tv = (TextView)convertView.findViewById(R.id.content);
		tv.setOnClickListener(this);
		
		final JSONObject item = (JSONObject)getItem(pos);
		String postid = "";
		String commentid = "";
		String comment_name = "";
		String authorudid="";
		int comment_avatar_index = -1;
		
		// Fields are read in order, so one missing key leaves every later field at its default; a
		// missing "comment_avatar_index" also leaves authorudid empty.
		try {
			tv.setText(item.getString("content"));
			postid = item.getString("postid");
			commentid = item.getString("commentid");
			comment_name = item.getString("comment_name");
			comment_avatar_index = item.getInt("comment_avatar_index");
			authorudid = item.getString("authorudid");
		} catch (JSONException e) {
			tv.setText("None");
		}
		
		tv = (TextView)convertView.findViewById(R.id.ding_count);
		try {
			tv.setText(""+item.getInt("upvotecount"));
		} catch (JSONException e) {
			tv.setText("0");
		}
		
		tv = (TextView)convertView.findViewById(R.id.time);
		View hostView = convertView.findViewById(R.id.host);
		// The host check shares this try, so it runs only when "timestring" is read.
		try {
			tv.setText(item.getString("timestring"));
			
			// A missing "isHost" counts as not the host.
			String isHost = item.optString("isHost");
			if(isHost.equalsIgnoreCase("YES")){
				((TextView)convertView.findViewById(R.id.content)).setTextColor(Color.rgb(0x1a, 0xbc, 0x9c));
				hostView.setVisibility(View.VISIBLE);
			}else{
				((TextView)convertView.findViewById(R.id.content)).setTextColor(Color.rgb(0x55, 0x55, 0x55));
				hostView.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			tv.setText("");
		}
		
		tv = (TextView)convertView.findViewById(R.id.name);
		// Wrapped in '#', so an empty name, left by an earlier missing key, shows "##".
		tv.setText("#"+comment_name+"#");
		
		// -1 is the marker for "no avatar", which shows the placeholder.
		if(comment_avatar_index != -1){
			NetworkImageView imageView = (NetworkImageView)convertView.findViewById(R.id.avatar);
			// The index is appended to a fixed avatar path with ".png", so index 7 requests 7.png.
			// Each row builds its own ImageLoader over the shared queue and cache.
			String imgURL = "http://avatar-host.example/media/soldadex/avatar/Archive/" + comment_avatar_index + ".png";
	    	LruImageCache lruImageCache = LruImageCache.instance();
	        ImageLoader imageLoader = new ImageLoader(MurApplication.getQueue(), lruImageCache);
	        imageView.setDefaultImageResId(R.drawable.grayline);
	        imageView.setErrorImageResId(R.drawable.grayline);
	        imageView.setImageUrl(imgURL, imageLoader);
		}else{
			NetworkImageView imageView = (NetworkImageView)convertView.findViewById(R.id.avatar);
			imageView.setDefaultImageResId(R.drawable.grayline);
			imageView.setImageUrl(null, null);
		}
        
		
		// setup buttons
		setupButtons(convertView, postid, commentid,item);
		
		
		// setup click listener
		final CommentActivity activity = (CommentActivity)mContext;
		// The context must be a CommentActivity; any other context makes this cast throw.
		final String finalPostID = postid;
		final String finalName = "@"+comment_name+" ";
		final String finalTarget = authorudid;
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The dialog opens only when the activity allows commenting and the author is not
				// the current user. The reply is prefixed "@name " and targeted at the author's
				// udid.
				if(activity.canComment() && !activity.isSelf(finalTarget)){
					CommentDialog dialog = new CommentDialog(activity, finalPostID);
					dialog.setDelegate(activity);
					dialog.setContentPrefix(finalName);
					dialog.setTarget(finalTarget);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
					dialog.show();
				}
			}
			
		});
		
		return convertView;
	}
	
	/**
	 * Sets the heart from "isUpvoted" ("NO" when missing) and tags each vote button with its key
	 * and the row's ids, so onClick can rebuild the request without any adapter state.
	 */
	private void setupButtons(View parent,String postid, String commentid, JSONObject item){
		
		int[] ids = {R.id.ding};
		
		String isUpvoted = "NO";
		try {
			isUpvoted = item.getString("isUpvoted");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Button btn = (Button)parent.findViewById(ids[0]);
		
		if(isUpvoted.equalsIgnoreCase("YES")){
			btn.setBackgroundResource(R.drawable.heart_pressed);
		}else{
			btn.setBackgroundResource(R.drawable.heart_nopress);
		}
		
		for(int i=0;i<ids.length;i++){
			Button button = (Button)parent.findViewById(ids[i]);
			
			ViewHolder holder = new ViewHolder();
			holder.key = keys[i];
			
			CommentArgs args = new CommentArgs();
			// Post id and comment id are joined with ';' and split again in onClick, so neither id
			// may contain ';'; "12;34" becomes postid 12 and commentid 34, and ";" two empty ids.
			args.postid = postid + ";" + commentid;
			// The row view travels with the request so that the result can be drawn back into it.
			args.attachedView = parent;
			
			holder.value = args;
			button.setTag(holder);
			button.setOnClickListener(this);
		}
	}
	@Override
	public void onClick(View v) {
		// Taps on the content text view have no tag; they are passed on to its row.
		ViewHolder holder = (ViewHolder)v.getTag();
		if(holder != null){
			int key = holder.key;
			CommentArgs args = (CommentArgs)holder.value;
			View view = args.attachedView;
			// The -1 limit keeps a trailing empty field, so "12;" still yields two elements and
			// ids[1] is "" rather than out of range.
			String[] ids = args.postid.split(";", -1);
			String postid = ids[0];
			String commentid = ids[1];
			
			// For postid 12 and commentid 34 this gives "postid=12&commentid=34&udid=" followed by
			// Utils.getUdid().
			String postfix = "postid="+postid;
			postfix += "&commentid="+commentid;
			postfix += "&udid="+Utils.getUdid();
			
			// The key picks the upvote or downvote endpoint; both go through the helper with the
			// row view.
			if(key == KEY_DING){
				String url = Constants.HOST + "upvote_comment?"+postfix;
				mDCHelper.serverOp(url, key, view);
			}else if(key == KEY_CAI){
				String url = Constants.HOST + "downvote_comment?"+postfix;
				mDCHelper.serverOp(url, key, view);
			}
		}else{
			((View)v.getParent()).performClick();
		}
	}
	@Override
	public void onValueChanged(Object results) {
		// Expects an array holding the row view and the server's JSON reply, in that order.
		Object[] datas = (Object[])results;
		View view = (View)datas[0];
		JSONObject jobj = (JSONObject)datas[1];
		
		TextView tv = (TextView)view.findViewById(R.id.ding_count);
		try {
			// The count is written before "result" is checked. The heart changes only on
			// "success": it is pressed when the message equals the R.string.ding text, cleared
			// when it equals R.string.cai, and otherwise left as it is.
			tv.setText(""+jobj.getInt("up"));
			
			String status = jobj.getString("result");
			if(status.equalsIgnoreCase("success")){
				String msg = jobj.getString("message");
				View btn = view.findViewById(R.id.ding);
				if(msg.equalsIgnoreCase(mContext.getResources().getString(R.string.ding))){
					btn.setBackgroundResource(R.drawable.heart_pressed);
				}else if(msg.equalsIgnoreCase(mContext.getResources().getString(R.string.cai))){
					btn.setBackgroundResource(R.drawable.heart_nopress);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
