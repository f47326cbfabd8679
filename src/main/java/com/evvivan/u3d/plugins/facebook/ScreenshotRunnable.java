/*
 * Either posts the image at once through postImage or, when logged out, parks the data and message
 * on the bridge and starts a publish login.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts a screenshot. When not logged in, the data is kept pending and a login with publish rights
 * is started; PendingFlushRunnable posts it after login.
 */
class ScreenshotRunnable implements Runnable {
	final FacebookBridge plugin;
	private final byte[] data;
	private final String message;
	
	ScreenshotRunnable(FacebookBridge plugin, byte[] data, String message) {
		this.plugin = plugin;
		this.data = data;
		this.message = message;
	}

	@Override
	public void run() {
		if (!plugin.session.isLoggedIn()) {
			// These slots are apart from the photo ones; a later screenshot before login replaces
			// this one.
			plugin.pendingImageData = data;
			plugin.pendingImageName = message;
			plugin.session.loginWithPublish();
		}
		else plugin.session.postImage(data, message);
	}

}
