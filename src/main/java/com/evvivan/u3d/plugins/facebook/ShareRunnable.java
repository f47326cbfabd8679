/*
 * Does nothing when the bridge has no session or is already logged in. Only a logged-out session
 * starts loginWithPublish.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Starts a login with publish rights when a session exists but is not logged in, so that a wall
 * post queued after it can be sent once the session opens.
 */
class ShareRunnable implements Runnable {
	final FacebookBridge plugin;
	
	ShareRunnable(FacebookBridge plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		if (plugin.session != null && !plugin.session.isLoggedIn()) {
			plugin.session.loginWithPublish();
		}
	}

}
