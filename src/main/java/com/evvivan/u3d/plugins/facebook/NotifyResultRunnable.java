/*
 * Passes the row limit and the title as the extras LeaderboardActivity reads. The screen is
 * started under the shared request code, so its RESULT_OK comes back through the same activity
 * result path.
 */
package com.evvivan.u3d.plugins.facebook;

import android.content.Intent;

/**
 * Opens the leaderboard screen with the max player count and the title.
 */
class NotifyResultRunnable implements Runnable {
	final FacebookSns owner;
	final int maxPlayers;
	final String title;
	
	NotifyResultRunnable(FacebookSns owner, int maxPlayers, String title) {
		this.owner = owner;
		this.maxPlayers = maxPlayers;
		this.title = title;
	}

	@Override
	public void run() {
		Intent intent = new Intent(owner.activity, LeaderboardActivity.class);
		intent.putExtra(FacebookBridge.MAX_PLAYERS_KEY, maxPlayers);
		intent.putExtra(FacebookBridge.LB_TITLE_KEY, title);
		owner.activity.startActivityForResult(intent, PluginConstants.REQUEST_CODE);
	}
}
