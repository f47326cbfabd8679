/*
 * Calls onSessionOpened on the bridge only for a non-null, opened session; any other state is
 * silently ignored.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Session;

/**
 * Tells the game that the session is open; the bridge then replays its pending work.
 */
class SessionOpenedRunnable implements Runnable {
	final FacebookSns owner;
	private final Session session;

	SessionOpenedRunnable(FacebookSns owner, Session session) {
		this.owner = owner;
		this.session = session;
	}

	@Override
	public void run() {
		if (session != null && session.isOpened()) {
			FacebookBridge.getInstance().onSessionOpened();
		}
	}
}
