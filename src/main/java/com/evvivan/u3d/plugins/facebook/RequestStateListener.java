/*
 * Two callbacks: one after the friends are stored, one with the failure's exception.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Gets the outcome of the friends request.
 */
interface RequestStateListener {
	void onConnected();

	void onFailure(Exception ex);
}
