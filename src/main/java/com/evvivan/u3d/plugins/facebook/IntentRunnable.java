/*
 * Makes the given intent the activity's current one, so later getIntent calls see it. A null
 * intent is ignored.
 */
package com.evvivan.u3d.plugins.facebook;

import android.content.Intent;

/**
 * Makes a new intent the player activity's current one.
 */
class IntentRunnable implements Runnable {
	final FacebookBridge plugin;
	private final Intent intent;

	IntentRunnable(FacebookBridge plugin, Intent intent) {
		this.plugin = plugin;
		this.intent = intent;
	}

	@Override
	public void run() {
		if (intent != null) {
			plugin.activity.setIntent(intent);
		}
	}
}
