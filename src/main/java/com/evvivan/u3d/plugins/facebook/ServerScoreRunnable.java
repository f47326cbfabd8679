/*
 * Boxes the score and hands it to a fresh ScoreSubmitTask on each run, as an AsyncTask runs only
 * once.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts a score to the game's score server in the background (ScoreSubmitTask).
 */
class ServerScoreRunnable implements Runnable {
	final FacebookSns owner;
	final int score;
	
	ServerScoreRunnable(FacebookSns owner, int score) {
		this.owner = owner;
		this.score = score;
	}

	@Override
	public void run() {
		new ScoreSubmitTask(owner).execute(Integer.valueOf(score));
	}
}
