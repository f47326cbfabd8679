package com.evvivan.u3d.plugins.facebook;

/**
 * The session status callback FacebookSns registers: the handling is SessionStateListener's.
 */
class SessionStatusCallback extends SessionStateListener {
	SessionStatusCallback(FacebookSns owner) {
		super(owner);
	}
}
