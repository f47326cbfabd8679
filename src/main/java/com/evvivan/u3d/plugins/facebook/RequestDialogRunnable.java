/*
 * Runs fetchAchievements on an AsyncTask worker thread and hands a non-null result to the bridge
 * on the main thread.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

/**
 * Fetches the app's achievements in the background and reports them through onAchievementsFetched;
 * fetchAchievements reports its own errors through onAchievementsFetchError.
 */
class RequestDialogRunnable implements Runnable {
	final FacebookSns owner;
	
	RequestDialogRunnable(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return owner.fetchAchievements();
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result sends nothing from here.
				if (result != null) {
					FacebookBridge.getInstance().onAchievementsFetched(result);
				}
			}
		}.execute();
	}
}
