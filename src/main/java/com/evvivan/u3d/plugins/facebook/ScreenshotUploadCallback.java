/*
 * Completion callback for an image upload. It frees the bitmap, clears the owner's pending
 * screenshot if that is still this upload, then reports the result to the bridge.
 */
package com.evvivan.u3d.plugins.facebook;

import android.graphics.Bitmap;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Ends a screenshot upload (FacebookSns.postImage): onScreenshotCleared or onScreenshotError. The
 * upload is no longer pending on the owner afterwards.
 */
class ScreenshotUploadCallback implements Request.Callback {
	final FacebookSns owner;
	private final Bitmap bitmap;
	private final byte[] image;
	
	ScreenshotUploadCallback(FacebookSns owner, Bitmap bitmap, byte[] image, String message) {
		this.owner = owner;
		this.bitmap = bitmap;
		this.image = image;
	}

	@Override
	public void onCompleted(Response response) {
		// Recycled first on every path, so the bitmap must not be used once the request completes.
		bitmap.recycle();
		// Compared by reference, so only the very array this upload sent clears the slot; a newer
		// or equal copy stays.
		if (owner.pendingScreenshot == image) {
			owner.pendingScreenshot = null;
			owner.pendingScreenshotMessage = null;
		}
		if (response.getError() != null) {
			FacebookBridge.getInstance().onScreenshotError(response.getError().getException().getMessage());
		}
		else FacebookBridge.getInstance().onScreenshotCleared();
	}

}
