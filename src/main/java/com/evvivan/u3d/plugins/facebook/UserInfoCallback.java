/*
 * Receives the logged-in user's profile. On success it marks the owner's user as loaded, passes
 * the user to the bridge and opens a profile for each queued friend ID. On failure it reports a
 * login error and, while the owner is enabled, posts a retry to the UI thread.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.model.GraphUser;

class UserInfoCallback implements UserInfoListener {
	final FacebookSns owner;
	
	UserInfoCallback(FacebookSns owner) {
		this.owner = owner;
	}
	
	public void onUserInfo(GraphUser user) {
		// A null user produces no callback and leaves userLoaded unchanged.
		if (user != null) {

			owner.userLoaded = true;
			FacebookBridge.getInstance().onUserLoaded(user);

			if (owner.pendingFriendIds != null && owner.pendingFriendIds.size() > 0) {
				for (int i = 0; i < owner.pendingFriendIds.size(); i++) {
					String userId =owner.pendingFriendIds.get(i);
					// Null IDs in the list are skipped; the list itself is left as it is.
					if (userId != null) owner.showUserProfile(userId);
				}
			}
		}
	}
	
	public void onFailure(Exception ex) {
		// A null exception produces no report and no retry.
		if (ex != null) {
			String message = PluginConstants.EMPTY_STRING;
			if (owner.enabled) {
				message = String.format("Request failed (%s), retrying in %d seconds...", ex.getMessage(), PluginConstants.RETRY_SECONDS);
				FacebookBridge.getInstance().onLoginError(message);
				//retry on the UI thread
				RetryUserInfoRunnable retryRunnable = new RetryUserInfoRunnable(UserInfoCallback.this);
				owner.activity.runOnUiThread(retryRunnable);
			}
			else {
				message = ex.getMessage();
				FacebookBridge.getInstance().onLoginError(message);
			}
		}
	}
	
}
