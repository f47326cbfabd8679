/*
 * When logged out, the message is only stored through setPendingMessage. When logged in, it goes
 * to shareLink as the text to share.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts the message onto the user's wall, the way a status is shared. When not logged in, the
 * message is handed to the bridge, which shares it once the session opens.
 */
class WallPostRunnable implements Runnable {
	final FacebookSns owner;
	private final String message;
	
	WallPostRunnable(FacebookSns owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		if (!owner.isLoggedIn()) {
			FacebookBridge.getInstance().setPendingMessage(message);
		}
		else owner.shareLink(message);
	}

}
