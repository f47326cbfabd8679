/*
 * Checks whether the bridge's session is logged in: if it is, the request dialog opens; if not, a
 * not-logged-in code goes to the achievements-fetch error callback.
 */
package com.evvivan.u3d.plugins.facebook;

class CheckLoginRunnable implements Runnable {
	final FacebookBridge plugin;
	
	CheckLoginRunnable(FacebookBridge plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		if (plugin.session.isLoggedIn()) {
			plugin.session.showRequestDialog();
		}
		else {
			plugin.onAchievementsFetchError(PluginConstants.ERROR_USER_NOT_LOGGED_IN);
		}
	}

}
