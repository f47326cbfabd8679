/*
 * When the bridge's session is logged in, the friend picker opens; otherwise USER_NOT_LOGGED_IN is
 * reported through the scores-fetch error callback.
 */
package com.evvivan.u3d.plugins.facebook;

class CheckLoginStateRunnable implements Runnable {
	final FacebookBridge plugin;
	
	CheckLoginStateRunnable(FacebookBridge plugin) {
		this.plugin = plugin;
	}
	
	@Override
	public void run() {
		if (plugin.session.isLoggedIn()) {
			plugin.session.showFriendPicker();
		}
		else {
			plugin.onScoresFetchError(PluginConstants.ERROR_USER_NOT_LOGGED_IN);
		}
	}
}
