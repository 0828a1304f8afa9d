/*
 * A single process-wide memory cache of decoded images for Volley's ImageLoader, keyed by url. Its
 * capacity is an eighth of the maximum heap in bytes. Entries are weighed by their pixel bytes, so
 * the least recently used bitmaps are evicted once the total passes that capacity.
 */
package com.soldadex.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * One memory cache of decoded images, shared by every ImageLoader; sized to an eighth of the heap.
 */
public class LruImageCache implements ImageCache {
	private static LruImageCache sInstance;
	private LruCache<String, Bitmap> mCache;

	private LruImageCache() {
		// For example, a 256 MB heap limit gives a 32 MB budget.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Row bytes times height counts one bitmap's pixel buffer in bytes, the same unit
				// as maxSize.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized LruImageCache instance() {
		if (sInstance == null) {
			sInstance = new LruImageCache();
		}
		return sInstance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
