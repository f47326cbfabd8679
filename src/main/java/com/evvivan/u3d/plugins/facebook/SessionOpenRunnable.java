/*
 * Requests the publish permissions on an opened session, using three owner flags to keep one
 * request out at a time. A null or closed session clears sessionOpenPending and stops there.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Session;

/**
 * Asks the open session for the publish permissions. The answer comes to the session status
 * callback, which reads publishPermissionsPending. While a permission request is on screen,
 * sessionOpenPending stays set and SessionStatusCallback asks once it ends.
 */
class SessionOpenRunnable implements Runnable {
	final FacebookSns owner;
	private final Session session;

	SessionOpenRunnable(FacebookSns owner, Session session) {
		this.owner = owner;
		this.session = session;
	}

	@Override
	public void run() {
		if (session == null || !session.isOpened()) {
			owner.sessionOpenPending = false;
			return;
		}
		// Returns with sessionOpenPending still set, so the publish request can be made after the
		// other request ends.
		if (owner.permissionsRequestPending) return;
		owner.sessionOpenPending = false;
		// One request at a time: the callback replays every pending post once it is answered.
		if (owner.publishPermissionsPending) return;
		// Both flags go up before the SDK call. While publishPermissionsPending stays set, every
		// later run returns early.
		owner.publishPermissionsPending = true;
		owner.publishRequested = true;
		Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(
				owner.activity, PluginConstants.PUBLISH_PERMISSIONS);
		request.setCallback(owner.statusCallback);
		request.setRequestCode(PluginConstants.REQUEST_CODE);
		session.requestNewPublishPermissions(request);
	}
}
