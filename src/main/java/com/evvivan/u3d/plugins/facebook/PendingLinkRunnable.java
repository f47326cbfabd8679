/*
 * Shares a URL as a status update of the active session's user through one asynchronous Graph
 * request. When the request completes, the runnable clears the owner's pendingLink and reports to
 * the FacebookBridge singleton. The result therefore never comes back to the code that posted the
 * runnable.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Posts the link as a status update of the current user. The posted object goes to
 * onStatusPosted, an error to onStatusError; either way the link is no longer pending.
 */
class PendingLinkRunnable implements Runnable {
	final FacebookSns owner;
	private final String url;
	
	PendingLinkRunnable(FacebookSns owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public void run() {
		Request.newStatusUpdateRequest(Session.getActiveSession(), url, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// Clears pendingLink only while it still holds this URL, so a different link
				// queued in the meantime stays pending.
				if (url.equals(owner.pendingLink)) owner.pendingLink = null;
				if (response.getError() != null) {
					FacebookBridge.getInstance().onStatusError(response.getError().getException().getMessage());
				}
				else FacebookBridge.getInstance().onStatusPosted(response.getGraphObject());
			}
		}).executeAsync();
	}

}
