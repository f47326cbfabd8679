package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Tags a user on a photo at (x, y): Graph POST /{photoId}/tags. Success goes to onPickerResult,
 * failure to onOpenGraphResult, both with the photo id, user id, x and y.
 */
class PhotoDialogRunnable implements Runnable {
	final FacebookSns owner;
	final String userId;
	final int maxItemCount;
	final int priority;
	final String photoId;

	/**
	 * @param maxItemCount The x position of the tag.
	 * @param priority The y position of the tag.
	 */
	PhotoDialogRunnable(FacebookSns owner, String userId, int maxItemCount, int priority, String photoId) {
		this.owner = owner;
		this.userId = userId;
		this.maxItemCount = maxItemCount;
		this.priority = priority;
		this.photoId = photoId;
	}

	@Override
	public void run() {
		Bundle params = new Bundle();
		params.putString("tag_uid", userId);
		params.putString("x", String.valueOf(maxItemCount));
		params.putString("y", String.valueOf(priority));
		new Request(Session.getActiveSession(), photoId + "/tags", params, HttpMethod.POST,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							FacebookBridge.getInstance().onOpenGraphResult(photoId, userId, maxItemCount, priority,
									response.getError().getErrorMessage());
						} else {
							FacebookBridge.getInstance().onPickerResult(photoId, userId, maxItemCount, priority);
						}
					}
				}).executeAsync();
	}
}
