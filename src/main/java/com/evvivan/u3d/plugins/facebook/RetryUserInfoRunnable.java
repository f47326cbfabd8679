/*
 * Schedules AccountPickerRunnable.requestUser with the same callback on the owner's main handler,
 * RETRY_SECONDS later.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Fetches the user again, RETRY_SECONDS after a failure.
 */
class RetryUserInfoRunnable implements Runnable {
	final UserInfoCallback callback;

	RetryUserInfoRunnable(UserInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		final FacebookSns owner = callback.owner;
		// A null mainHandler ends the retry here with nothing scheduled.
		if (owner.mainHandler == null) {
			return;
		}
		owner.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AccountPickerRunnable.requestUser(owner, callback);
			}
		}, PluginConstants.RETRY_SECONDS * 1000L);
	}
}
