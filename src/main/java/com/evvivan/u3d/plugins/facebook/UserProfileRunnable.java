/*
 * Requests the Graph path named by userId asynchronously. On success, it sends the raw JSON of the
 * returned object to the bridge.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Fetches a user's public profile and reports it as JSON through onProfileLoaded.
 */
class UserProfileRunnable implements Runnable {
	final FacebookSns owner;
	final String userId;
	
	UserProfileRunnable(FacebookSns owner, String userId) {
		this.owner = owner;
		this.userId = userId;
	}

	@Override
	public void run() {
		Request.newGraphPathRequest(Session.getActiveSession(), userId, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					// Errors go to ignoreError and nothing reaches the game, so a failed lookup is
					// silent here.
					owner.ignoreError(response.getError().getException());
					return;
				}
				FacebookBridge.getInstance().onProfileLoaded(
						response.getGraphObject().getInnerJSONObject().toString());
			}
		}).executeAsync();
	}
}
