/*
 * Chooses what to do by login state. The pending url lives in the bridge's pendingImageUrl field,
 * and only the latest one is kept.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts an achievement url. When logged out, the url is kept pending and a login with publish
 * rights is started; onUserLoaded posts it afterwards.
 */
class MessageRunnable implements Runnable {
	final FacebookBridge plugin;
	final String achievementUrl;
	
	MessageRunnable(FacebookBridge plugin, String achievementUrl) {
		this.plugin = plugin;
		this.achievementUrl = achievementUrl;
	}

	@Override
	public void run() {
		if (!plugin.session.isLoggedIn()) {
			plugin.pendingImageUrl = achievementUrl;
			plugin.session.loginWithPublish();
		}
		else {
			plugin.session.postAchievement(achievementUrl);
		}
	}
}
