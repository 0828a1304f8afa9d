/*
 * Backs a list of addresses with a JSON object that holds an "addr_list" array and an "items"
 * count. setData replaces that object, appendData merges a further page into it, and getCount,
 * getItem and getView read from it to fill "addr_item" rows. Each row shows a name, description,
 * update badge, view count and network image, and a tap opens MainActivity with the row's JSON.
 * getCount trusts "items" rather than the array length, so whoever supplies or appends data must
 * keep the two in step.
 */
package com.soldadex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldadex.murmur.MainActivity;
import com.soldadex.murmur.MurApplication;
import com.soldadex.murmur.R;
import com.soldadex.utils.Constants;
import com.soldadex.utils.LruImageCache;
import com.soldadex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddrsAdapter extends AbstractAdapter {
	private String TAG = "AddrsAdapter";
	private JSONObject mData;
	private Context mContext;
	public AddrsAdapter(Activity context, JSONObject data){
		mContext = context;
		mData = data;
	}
	/**
	 * Replaces the whole data set; passing null empties the list, because getCount then returns 0.
	 */
	public void setData(JSONObject data){
		mData = data;
	}
	public void appendData(JSONObject data){
		// The page's "items" is added to the held count, so 20 held plus a page of 10 gives 30. A
		// page missing "addr_list" or "items" is only logged, though a null mData has by then been
		// replaced with an object whose count is 0.
		try {
			JSONArray originArray = null;
			
			if (mData != null) {
				originArray = mData.getJSONArray("addr_list");
			} else {
				mData = new JSONObject().put("items", 0);
			}
			mData.put("addr_list", Utils.joinJSONArray(originArray, data.getJSONArray("addr_list")));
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
			ret = mData.getJSONArray("addr_list").get(pos);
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
			// Inflated without a parent; recycled rows skip this and are refilled below.
			convertView = inflater.inflate(R.layout.addr_item, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.content);
		final JSONObject item = (JSONObject)getItem(pos);
		String imgURL = null;
		try {
			// Fields are set in order, so a missing key stops the filling at that point, and
			// imgURL stays null if the failure comes before "image".
			tv.setText(item.getString("name"));
			imgURL = item.getString("image");
			
			TextView descView = (TextView)convertView.findViewById(R.id.desc);
			descView.setText(item.getString("description"));
			
			TextView updateView = (TextView)convertView.findViewById(R.id.update);
			int updateCnt = item.getInt("updatecount");
			// A zero count hides the badge; any other value is shown as text, so 3 shows "3".
			if(updateCnt == 0){
				updateView.setVisibility(View.GONE);
			}else{
				updateView.setVisibility(View.VISIBLE);
				updateView.setText(""+updateCnt);
			}
			
			TextView viewCountView = (TextView)convertView.findViewById(R.id.view);
			viewCountView.setText(item.getString("viewcount"));
			
		} catch (JSONException e) {
			tv.setText("None");
		}
		
		// Each image gets its own ImageLoader over the shared request queue and LruImageCache
		// instance. With no URL the view is reset to the placeholder, so a recycled row drops its
		// earlier picture.
		if(imgURL != null){
			NetworkImageView imageView = (NetworkImageView)convertView.findViewById(R.id.img);
	    	LruImageCache lruImageCache = LruImageCache.instance();
	        ImageLoader imageLoader = new ImageLoader(MurApplication.getQueue(), lruImageCache);
	        imageView.setDefaultImageResId(R.drawable.grayline);
	        imageView.setErrorImageResId(R.drawable.grayline);
	        imageView.setImageUrl(imgURL, imageLoader);
		}else{
			NetworkImageView imageView = (NetworkImageView)convertView.findViewById(R.id.img);
			imageView.setDefaultImageResId(R.drawable.grayline);
			imageView.setImageUrl(null, null);
		}
        
        
		// The listener is set again on every call so that it captures this position's item, not
		// the item of the row the view was recycled from.
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.putExtra(Constants.VIEWID, "addr");
				intent.putExtra("data", item.toString());
				
				mContext.startActivity(intent);
			}});
		
		return convertView;
	}

	

}
