package com.evvivan.u3d.plugins.facebook;

/**
 * Posts an achievement url. When logged out, the url is kept pending and a login with publish
 * rights is started; onUserLoaded posts it afterwards.
 */
class MessageRunnable implements Runnable {
	final FacebookBridge plugin;
	final String path;
	
	MessageRunnable(FacebookBridge plugin, String path) {
		this.plugin = plugin;
		this.path = path;
	}

	@Override
	public void run() {
		if (!plugin.session.isLoggedIn()) {
			plugin.pendingImageUrl = path;
			plugin.session.loginWithPublish();
		}
		else {
			plugin.session.postAchievement(path);
		}
	}
}
