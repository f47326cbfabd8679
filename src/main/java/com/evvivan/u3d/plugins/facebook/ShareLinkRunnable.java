/*
 * Shares the owner's pending link through postPendingLink when the active session has all
 * permissions; otherwise it calls beginSessionOpen to ask for them.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Session;

/**
 * Shares the owner's pending link. Without publish permissions these are asked for first, and the
 * session callback shares the link once they are granted.
 */
class ShareLinkRunnable implements Runnable {
	final FacebookSns owner;
	
	ShareLinkRunnable(FacebookSns owner, String url) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Session session = Session.getActiveSession();
		if (!owner.hasAllPermissions(session)) {
			owner.beginSessionOpen(session);
		}
		else owner.postPendingLink();
	}

}
