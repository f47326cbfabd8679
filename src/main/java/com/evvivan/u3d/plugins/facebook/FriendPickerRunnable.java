/*
 * Splits the work across threads. fetchScores runs on a background thread, and the bridge callback
 * runs in onPostExecute on the UI thread.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

/**
 * Fetches the app's scores into the friends table in the background, then reports them through
 * onScoresFetched, which also replays a pending score now that the best score is known.
 */
class FriendPickerRunnable implements Runnable {
	final FacebookSns owner;
	
	FriendPickerRunnable(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// A new AsyncTask on every run, since each instance can execute only once.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return owner.fetchScores();
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result has already been reported by fetchScores.
				if (result != null) {
					FacebookBridge.getInstance().onScoresFetched(result);
				}
			}
		}.execute();
	}
}
