package com.evvivan.u3d.plugins.facebook;

/**
 * Posts a screenshot. When not logged in, the data is kept pending and a login with publish rights
 * is started; PendingFlushRunnable posts it after login.
 */
class ScreenshotRunnable implements Runnable {
	final FacebookBridge plugin;
	private final byte[] data;
	private final String name;
	
	ScreenshotRunnable(FacebookBridge plugin, byte[] data, String name) {
		this.plugin = plugin;
		this.data = data;
		this.name = name;
	}

	@Override
	public void run() {
		if (!plugin.session.isLoggedIn()) {
			plugin.pendingImageData = data;
			plugin.pendingImageName = name;
			plugin.session.loginWithPublish();
		}
		else plugin.session.postImage(data, name);
	}

}
