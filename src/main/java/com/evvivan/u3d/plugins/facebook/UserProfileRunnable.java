package com.evvivan.u3d.plugins.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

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
				GraphObject profile = response.getGraphObject();
				if (response.getError() != null || profile == null) {
					owner.ignoreError(response.getError() != null ? response.getError().getException() : null);
					return;
				}
				FacebookBridge.getInstance().onProfileLoaded(profile.getInnerJSONObject().toString());
			}
		}).executeAsync();
	}
}
