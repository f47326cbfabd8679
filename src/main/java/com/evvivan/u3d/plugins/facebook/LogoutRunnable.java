/*
 * Checks the bridge's session first, so a logout posted before init does nothing.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Logs the session out, as logoutUser does. Nothing happens before init.
 */
class LogoutRunnable implements Runnable {
	final FacebookBridge plugin;

	LogoutRunnable(FacebookBridge plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		if (plugin.session != null) {
			plugin.session.logout();
		}
	}
}
