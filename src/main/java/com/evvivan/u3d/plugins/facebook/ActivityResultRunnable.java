/*
 * Forwards an activity result, whatever its request code, to the bridge's FacebookSns.
 */
package com.evvivan.u3d.plugins.facebook;

import android.content.Intent;

/**
 * Hands an activity result to the session (login) and the friend picker.
 */
class ActivityResultRunnable implements Runnable {
	final FacebookBridge plugin;
	private final int requestCode;
	private final int resultCode;
	private final Intent data;

	ActivityResultRunnable(FacebookBridge plugin, int requestCode, int resultCode, Intent data) {
		this.plugin = plugin;
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}

	@Override
	public void run() {
		// Before init, session is null and the result is dropped.
		if (plugin.session != null) {
			plugin.session.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
