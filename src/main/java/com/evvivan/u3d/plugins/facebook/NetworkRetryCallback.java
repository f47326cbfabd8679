/*
 * Listens for the outcome of a request. On connection it marks the owner's session as retried and
 * shows the feed with an "active = 1" argument. On failure it reports a friends-fetch error and,
 * while the owner is enabled, posts a retry to the UI thread.
 */
package com.evvivan.u3d.plugins.facebook;

class NetworkRetryCallback implements RequestStateListener {
	final FacebookSns owner;
	
	NetworkRetryCallback(FacebookSns owner) {
		this.owner = owner;
	}
	
	public void onConnected() {
		owner.sessionRetried = true;
		owner.showFeed("active = 1");
	}
	
	public void onFailure(Exception ex) {
		// A null exception produces no callback and no retry.
		if (ex != null) {
			String message = PluginConstants.EMPTY_STRING;
			if (owner.enabled) {
				message = String.format("Request failed (%s), will retry in %d seconds...", ex.getMessage(), PluginConstants.RETRY_SECONDS);
				FacebookBridge.getInstance().onFriendsFetchError(message);
				//retry on the UI thread
				RetryRequestRunnable retryRunnable = new RetryRequestRunnable(NetworkRetryCallback.this);
				owner.activity.runOnUiThread(retryRunnable);
			}
			else {
				message = ex.getMessage();
				FacebookBridge.getInstance().onFriendsFetchError(message);
			}
		}
	}
}
