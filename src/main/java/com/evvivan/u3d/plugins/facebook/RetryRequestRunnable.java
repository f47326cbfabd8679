/*
 * Schedules owner.showProfile on the owner's main handler after RETRY_SECONDS. When there is no
 * handler, the retry is dropped.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Fetches the friends again, RETRY_SECONDS after a failure.
 */
class RetryRequestRunnable implements Runnable {
	final NetworkRetryCallback callback;

	RetryRequestRunnable(NetworkRetryCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		final FacebookSns owner = callback.owner;
		if (owner.mainHandler == null) {
			return;
		}
		owner.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				owner.showProfile();
			}
		}, PluginConstants.RETRY_SECONDS * 1000L);
	}
}
