/*
 * Shows a single image whose URL arrives in the intent extra, loaded through the app's shared
 * Volley queue and the shared bitmap cache.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldadex.utils.Constants;
import com.soldadex.utils.LruImageCache;

public class MidImageActivity extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mid_image);
        
        String imgURL = this.getIntent().getStringExtra(Constants.IMAGEURL);
        
		NetworkImageView networkImageView = (NetworkImageView) findViewById(R.id.image);
        // The text "NULL", in any case, means there is no image, and the view is then left without
        // an image URL or placeholders.
        if (!imgURL.equalsIgnoreCase("NULL")) {
        	RequestQueue queue = MurApplication.getQueue();
        	LruImageCache lruImageCache = LruImageCache.instance();
            ImageLoader imageLoader = new ImageLoader(queue, lruImageCache);
            networkImageView.setDefaultImageResId(R.drawable.grayline);
            networkImageView.setErrorImageResId(R.drawable.grayline);
            networkImageView.setImageUrl(imgURL, imageLoader);
        }
	}
}
