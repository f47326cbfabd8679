/*
 * Adds nothing to NetworkRetryCallback; it only gives the friends listener its own type.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * The listener FacebookSns hands the friends request result to: the handling is
 * NetworkRetryCallback's.
 */
class RequestListener extends NetworkRetryCallback {
	RequestListener(FacebookSns owner) {
		super(owner);
	}
}
