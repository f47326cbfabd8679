/*
 * Checks the login, then hands the request to the session's graphRequest. The callback is bound to
 * this job and to the request id, so every outcome is reported under that id.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Runs one Graph API request; GraphRequestCallback reports its result under the request id.
 */
class GraphRequestRunnable implements Runnable {
	final FacebookBridge plugin;
	private final String requestId;
	private final String method;
	private final String path;
	private final String params;
	
	GraphRequestRunnable(FacebookBridge plugin, String requestId, String method, String path, String params) {
		this.plugin = plugin;
		this.requestId = requestId;
		this.method = method;
		this.path = path;
		this.params = params;
	}

	@Override
	public void run() {
		// Logged out, the request is not kept: USER_NOT_LOGGED_IN is reported under its id.
		if (!plugin.session.isLoggedIn()) {
			plugin.onRequestError(requestId, PluginConstants.ERROR_USER_NOT_LOGGED_IN);
			return;
		}
		// method, path and params are passed through unchanged.
		plugin.session.graphRequest(requestId, method, path, params,
				new GraphRequestCallback(this, requestId));
	}

}
