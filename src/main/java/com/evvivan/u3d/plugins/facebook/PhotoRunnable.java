/*
 * Either uploads the photo at once through postScreenshot or, when logged out, parks the data and
 * message on the bridge and starts a publish login.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Uploads a photo. When not logged in, the data is kept pending and a login with publish rights is
 * started; PendingFlushRunnable uploads it after login.
 */
class PhotoRunnable implements Runnable {
	final FacebookBridge plugin;
	private final byte[] data;
	private final String message;
	
	PhotoRunnable(FacebookBridge plugin, byte[] data, String message) {
		this.plugin = plugin;
		this.data = data;
		this.message = message;
	}

	@Override
	public void run() {
		if (!plugin.session.isLoggedIn()) {
			// Only one photo can be pending, so a second call before login replaces the first.
			plugin.pendingPhotoData = data;
			plugin.pendingPhotoName = message;
			plugin.session.loginWithPublish();
		}
		else plugin.session.postScreenshot(data, message);
	}

}
