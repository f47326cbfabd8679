/*
 * Sends one asynchronous Graph POST to {photoId}/tags on the active session, with the user id and
 * the coordinates as string params. Both outcomes go to the FacebookBridge singleton with the same
 * four values the runnable was built with. The game can match each answer to its own call that
 * way.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Tags a user on a photo at (x, y): Graph POST /{photoId}/tags. Success goes to onPhotoTagged,
 * failure to onOpenGraphResult, both with the photo id, user id, x and y.
 */
class PhotoDialogRunnable implements Runnable {
	final FacebookSns owner;
	final String userId;
	final int x;
	final int y;
	final String photoId;

	/**
	 * @param x The x position of the tag.
	 * @param y The y position of the tag.
	 */
	PhotoDialogRunnable(FacebookSns owner, String userId, int x, int y, String photoId) {
		this.owner = owner;
		this.userId = userId;
		this.x = x;
		this.y = y;
		this.photoId = photoId;
	}

	@Override
	public void run() {
		// Graph params are strings, so x = 10 and y = 20 are sent as "10" and "20".
		Bundle params = new Bundle();
		params.putString("tag_uid", userId);
		params.putString("x", String.valueOf(x));
		params.putString("y", String.valueOf(y));
		// photoId is joined as given: a photo id of 555 gives the path 555/tags.
		new Request(Session.getActiveSession(), photoId + "/tags", params, HttpMethod.POST,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							FacebookBridge.getInstance().onOpenGraphResult(photoId, userId, x, y,
									response.getError().getErrorMessage());
						} else {
							FacebookBridge.getInstance().onPhotoTagged(photoId, userId, x, y);
						}
					}
				}).executeAsync();
	}
}
