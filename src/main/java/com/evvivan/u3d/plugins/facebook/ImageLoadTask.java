/*
 * Loads an image into an ImageView without blocking the UI thread. doInBackground looks the URL up
 * in ImageCache and otherwise downloads and decodes it; onPostExecute, on the UI thread, stores
 * the bitmap in the cache and shows it. The URL is the first execute argument, kept in a field so
 * the later step can key the cache.
 */
package com.evvivan.u3d.plugins.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	ImageView imageView = null;
	boolean showOnLoad = true;
	String url = null;

	/**
	 * The showOnLoad flag decides whether the view is made visible once a bitmap arrives.
	 */
	public ImageLoadTask(ImageView imageView, boolean showOnLoad) {
		this.imageView = imageView;
		this.showOnLoad = showOnLoad;
	}

	protected Bitmap loadInBackground(String... uriArray) {
		Bitmap bitmap = null;
		
		// Only the first argument is used; url is kept because applyBitmap runs later, on the UI
		// thread.
		this.url = uriArray[0];
		bitmap = ImageCache.getInstance().getBitmap(this.url);
		
		if (bitmap == null) {
			try {
				InputStream stream = new URL(this.url).openStream();
				try {
					// decodeStream returns null for data it cannot decode, which leaves bitmap
					// null.
					bitmap = BitmapFactory.decodeStream(stream);
				} finally {
					// Closing in finally releases the stream even when decoding throws.
					stream.close();
				}
			} catch (Exception e) {
				// Any failure, such as a malformed URL or an I/O error, leaves bitmap null, and
				// applyBitmap then does nothing.
				e.printStackTrace();
			}
		}
			
		return bitmap;
	}

	protected void applyBitmap(Bitmap result) {
		if (result != null) {
			// A bitmap that came from the cache is stored again under the same URL, wrapped in a
			// fresh soft reference.
			ImageCache.getInstance().putBitmap(this.url, result);
			imageView.setImageBitmap(result);
			// With showOnLoad false, the view's visibility stays as the caller left it.
			if (showOnLoad) imageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		applyBitmap(result);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return loadInBackground(params);
	}
}
