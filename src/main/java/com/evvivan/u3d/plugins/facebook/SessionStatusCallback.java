/*
 * Wraps SessionStateListener.call and checks afterwards whether that call ended a permission
 * request.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The session status callback FacebookSns registers: the handling is SessionStateListener's. A
 * publish request that waited for a permission request on screen is asked for once that ends.
 */
class SessionStatusCallback extends SessionStateListener {
	SessionStatusCallback(FacebookSns owner) {
		super(owner);
	}

	@Override
	public void call(Session session, SessionState state, Exception ex) {
		// Read before super.call, because comparing the flag before and after is how a request
		// that just ended is detected.
		boolean permissionsAsked = owner.permissionsRequestPending;
		super.call(session, state, ex);
		if (permissionsAsked && !owner.permissionsRequestPending && owner.sessionOpenPending) {
			owner.beginSessionOpen(session);
		}
	}
}
