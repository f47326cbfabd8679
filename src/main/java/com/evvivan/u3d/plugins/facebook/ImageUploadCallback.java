/*
 * Completes a photo upload request. It frees the bitmap, drops the owner's pending image if that
 * is still this upload, and reports once to the bridge.
 */
package com.evvivan.u3d.plugins.facebook;

import android.graphics.Bitmap;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Ends a photo upload (FacebookSns.postScreenshot): onPhotoSent with the photo's message, or
 * onPhotoSendError. The upload is no longer pending on the owner afterwards.
 */
class ImageUploadCallback implements Request.Callback {
	final FacebookSns owner;
	private final Bitmap bitmap;
	private final byte[] image;
	private final String message;
	
	ImageUploadCallback(FacebookSns owner, Bitmap bitmap, byte[] image, String message) {
		this.owner = owner;
		this.bitmap = bitmap;
		this.image = image;
		this.message = message;
	}

	@Override
	public void onCompleted(Response response) {
		// Recycled on every outcome, so the bitmap must not be used after the upload ends.
		bitmap.recycle();
		// Reference comparison: a newer pending image left by a later upload stays in place.
		if (owner.pendingImage == image) {
			owner.pendingImage = null;
			owner.pendingImageMessage = null;
		}
		if (response.getError() != null) {
			FacebookBridge.getInstance().onPhotoSendError(response.getError().getException().getMessage());
		}
		else FacebookBridge.getInstance().onPhotoSent(message);
	}

}
