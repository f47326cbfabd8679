package com.evvivan.u3d.plugins.facebook;

class SubmitScoreRunnable implements Runnable {
	final FacebookBridge plugin;
	private final int score;
	
	SubmitScoreRunnable(FacebookBridge plugin, int score){
		this.plugin = plugin;
		this.score = score;
	}
	
	@Override
	public void run() {
		// When not logged in, the score is kept pending and a login with publish rights is
		// started.
		if (!plugin.session.isLoggedIn()) {
			//not logged in: keep the score and log in first
			plugin.pendingScore = score;
			plugin.session.loginWithPublish();
		}
		else if (!plugin.session.isScoresLoaded()) {
			plugin.onScoreError("User's best score has not yet been retrieved.");
		}
		else {
			// With higherScoreWins, a score must be strictly greater. Otherwise a score at or above
			// a nonzero stored score is rejected. For example, with 50 stored, the first rule
			// posts 60 and rejects 40, and the second posts 40 and rejects 60.
			if (!plugin.higherScoreWins) {
				if (score >= plugin.session.getUserScore() && plugin.session.getUserScore() != 0) {
					plugin.onScoreError("A better score is on facebook.");
				}
				else plugin.session.postScore(score);
			}
			else {
				if (score > plugin.session.getUserScore()) {
					plugin.session.postScore(score);
				}
				else plugin.onScoreError("A better score is on facebook.");
			}
		}
	}

}
