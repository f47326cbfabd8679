/*
 * Only starts the work. StringRequestTask, given the owner, does the request off the UI thread.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts an achievement to the Facebook achievement graph in the background (StringRequestTask).
 */
class DirectAchievementRunnable implements Runnable {
	final FacebookSns owner;
	final String achievementUrl;
	
	DirectAchievementRunnable(FacebookSns owner, String achievementUrl) {
		this.owner = owner;
		this.achievementUrl = achievementUrl;
	}

	@Override
	public void run() {
		// A new task on every run, since an AsyncTask instance can execute only once.
		new StringRequestTask(owner).execute(achievementUrl);
	}
}
