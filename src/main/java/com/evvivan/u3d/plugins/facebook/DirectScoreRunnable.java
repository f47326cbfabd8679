/*
 * Boxes the score and starts a fresh ScoreFetchTask with it. A new task is made each run because
 * an AsyncTask executes only once.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts a score to the Facebook score graph in the background (ScoreFetchTask).
 */
class DirectScoreRunnable implements Runnable {
	final FacebookSns owner;
	final int score;
	
	DirectScoreRunnable(FacebookSns owner, int score) {
		this.owner = owner;
		this.score = score;
	}

	@Override
	public void run() {
		new ScoreFetchTask(owner).execute(Integer.valueOf(score));
	}
}
