package com.android.ctcf.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader: keeps the latest bitmaps up to an eighth of the heap.
 */
public class BitmapCache implements ImageLoader.ImageCache {

	/**
	 * The limit is in bytes, because sizeOf counts pixel bytes. For example, a 64 MB heap gives
	 * 8,388,608 bytes of bitmaps before the least recently used are dropped.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
