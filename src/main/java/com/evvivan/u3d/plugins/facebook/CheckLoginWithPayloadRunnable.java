/*
 * Sends a friend request carrying the stored payload when the bridge's session is logged in;
 * otherwise the same payload goes to the friend-request error callback along with the
 * not-logged-in code.
 */
package com.evvivan.u3d.plugins.facebook;

class CheckLoginWithPayloadRunnable implements Runnable {
	final FacebookBridge plugin;
	private final String payload;
	CheckLoginWithPayloadRunnable(FacebookBridge plugin, String payload) {
		this.plugin = plugin;
		this.payload = payload;
	}

	@Override
	public void run() {
		if(plugin.session.isLoggedIn()) {
			plugin.session.sendFriendRequest(payload);
		}
		else {
			plugin.onFriendRequestError(payload, PluginConstants.ERROR_USER_NOT_LOGGED_IN);
		}
	}

}
