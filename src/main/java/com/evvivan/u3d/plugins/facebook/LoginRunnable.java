/*
 * Starts a login on the bridge's session, which must already exist.
 */
package com.evvivan.u3d.plugins.facebook;

class LoginRunnable implements Runnable {
	final FacebookBridge plugin;

	LoginRunnable(FacebookBridge plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		plugin.session.login();
	}
}
