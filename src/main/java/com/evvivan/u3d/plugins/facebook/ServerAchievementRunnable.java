/*
 * Starts a new JsonRequestTask with the URL on every run, since an AsyncTask instance can be
 * executed only once.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts an achievement to the game's achievement server in the background (JsonRequestTask).
 */
class ServerAchievementRunnable implements Runnable {
	final FacebookSns owner;
	final String achievementUrl;
	
	ServerAchievementRunnable(FacebookSns owner, String achievementUrl) {
		this.owner = owner;
		this.achievementUrl = achievementUrl;
	}

	@Override
	public void run() {
		new JsonRequestTask(owner).execute(achievementUrl);
	}
}
