/*
 * Reads and writes the bridge's shared session and pending fields. plugin.session must already be
 * set by init.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Shows the feed dialog. When not logged in, the params are kept pending and a login with publish
 * rights is started; PendingFlushRunnable shows the dialog after login.
 */
class FeedRunnable implements Runnable {
	final FacebookBridge plugin;
	private final ShareDialogParams params;
	
	FeedRunnable(FacebookBridge plugin, ShareDialogParams params) {
		this.plugin = plugin;
		this.params = params;
	}

	@Override
	public void run() {
		if (!plugin.session.isLoggedIn()) {
			// Only the latest params are kept: a second call while logged out replaces the first.
			plugin.pendingFeed = params;
			plugin.session.loginWithPublish();
		}
		else plugin.session.postShare(params);
	}

}
