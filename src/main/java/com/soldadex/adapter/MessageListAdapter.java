/*
 * Backs a message list with a JSON object that holds a "msg_list" array and an "items" count,
 * merged page by page through appendData and read by getCount, getItem and getView. Each
 * "message_item" row shows a shortened content preview, the sender name, a distance computed from
 * the message's coordinates, a time and an avatar loaded by index. A tap opens
 * MessageDetailActivity with the row's JSON. getCount reports "items", not the array length.
 */
package com.soldadex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldadex.murmur.MessageDetailActivity;
import com.soldadex.murmur.MurApplication;
import com.soldadex.murmur.R;
import com.soldadex.utils.LruImageCache;
import com.soldadex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends AbstractAdapter {
	private String TAG = "MessageListAdapter";
	private JSONObject mData;
	private Context mContext;
	public MessageListAdapter(Activity context, JSONObject data){
		mContext = context;
		mData = data;
	}
	public void setData(JSONObject data){
		mData = data;
	}
	/**
	 * With no data yet the page starts an empty list; otherwise the arrays are joined and the
	 * counts added.
	 */
	public void appendData(JSONObject data){
		try {
			JSONArray originArray = null;
			
			if (mData != null) {
				originArray = mData.getJSONArray("msg_list");
			} else {
				mData = new JSONObject().put("items", 0);
			}
			mData.put("msg_list", Utils.joinJSONArray(originArray, data.getJSONArray("msg_list")));
			// Counts add, so 20 held and a page of 10 give 30; a page missing "msg_list" or
			// "items" is only logged.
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
	public Object getItem(int pos) {
		Object ret = null;
		try{
			ret = mData.getJSONArray("msg_list").get(pos);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		return ret;
	}

	@Override
	public long getItemId(int pos) {
		
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup arg2) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.message_item, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.content);
		final JSONObject item = (JSONObject)getItem(pos);
		// Defaults for a missing key: coordinates 0,0, an empty name and no avatar.
		double gps_x=0, gps_y=0;
		String srcName = "";
		int avatar_index = -1;
		try {
			String content = item.getString("content");
			int len = content.length();
			// Keeps at most 10 characters and always adds "...", so "Hello" shows "Hello..." and a
			// 15-character text shows its first 10 characters plus "...".
			tv.setText(content.substring(0, len>10?10:len) + "...");
			
			gps_x = item.getDouble("gps_x");
			gps_y = item.getDouble("gps_y");
			// A missing "avatar_index" also skips "name", leaving srcName empty.
			avatar_index = item.getInt("avatar_index");
			
			srcName = "#"+item.getString("name")+"#";
		} catch (JSONException e) {
			tv.setText("None");
		}
		
		tv = (TextView)convertView.findViewById(R.id.name);
		tv.setText(srcName);
		
		
		tv = (TextView)convertView.findViewById(R.id.distance);
		// An empty result from calDistance hides the distance view; otherwise it is shown with
		// that text.
		String dt = Utils.calDistance(gps_x, gps_y);
		if(TextUtils.isEmpty(dt)){
			tv.setVisibility(View.GONE);
		}else{
			tv.setVisibility(View.VISIBLE);
			tv.setText(dt);
		}
		
		
		tv = (TextView)convertView.findViewById(R.id.time);
		try {
			tv.setText(item.getString("timestring"));
			
		} catch (JSONException e) {
			tv.setText("");
		}
		
		// -1 means no avatar was read; the image view then shows the placeholder.
		if(avatar_index != -1){
			NetworkImageView imageView = (NetworkImageView)convertView.findViewById(R.id.avatar);
			// Index 7 requests 7.png under the fixed avatar path; the loader uses the shared
			// request queue and LruImageCache instance.
			String imgURL = "http://avatar-host.example/media/soldadex/avatar/Archive/" + avatar_index + ".png";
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
        
        
		// Set on each call so that a recycled row opens the message now bound to it.
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MessageDetailActivity.class);
				intent.putExtra("data", item.toString());
				
				mContext.startActivity(intent);
			}});
		
		return convertView;
	}

	

}
