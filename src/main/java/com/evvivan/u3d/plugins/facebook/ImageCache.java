/*
 * Keeps one process-wide map from URL to bitmap, holding each bitmap through a soft reference so
 * the garbage collector can reclaim cached images when memory runs low; getInstance creates the
 * single instance on first use.
 */
package com.evvivan.u3d.plugins.facebook;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
	private static ImageCache instance = null;
	private ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapCache;
	
	private ImageCache() {
		bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(1);
	}
	
	public static ImageCache getInstance() {
		if (ImageCache.instance == null) {
			ImageCache.instance = new ImageCache();
		}
		
		return ImageCache.instance;
	}
	
	public Bitmap getBitmap(String url) {
		// ConcurrentHashMap rejects null keys, so a null URL is answered as a miss before the
		// lookup.
		if (url == null) return null;
		SoftReference<Bitmap> refBitmap = bitmapCache.get(url);
		if (refBitmap != null) {
			// Returns null when the bitmap has been reclaimed; the emptied entry stays in the map
			// until putBitmap replaces it.
			return refBitmap.get();
		}
		
		return null;
	}
	
	public void putBitmap(String url, Bitmap bitmap) {
		bitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
	}
}
