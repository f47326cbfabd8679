/*
 * Adds nothing to UserInfoCallback; it only gives the /me listener its own type.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * The listener FacebookSns hands the /me result to: the handling is UserInfoCallback's.
 */
class SessionListener extends UserInfoCallback {
	SessionListener(FacebookSns owner) {
		super(owner);
	}
}
