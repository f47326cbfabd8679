/*
 * One class with two jobs, chosen by the constructor used. Exactly one of plugin and owner is
 * non-null, and run() branches on owner.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Handler;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Finishes init on the UI thread. Posted by FacebookSns (owner set): makes the UI-thread handler
 * and, when allowed, reopens a cached session without the login page. Posted by the bridge next
 * (plugin set): starts the login when asked to log in on init and no session was reopened.
 */
class InitRunnable implements Runnable {
	final FacebookBridge plugin;
	final FacebookSns owner;

	InitRunnable(FacebookBridge plugin) {
		this.plugin = plugin;
		this.owner = null;
	}

	InitRunnable(FacebookSns owner) {
		this.plugin = null;
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner != null) {
			restoreSession();
		}
		else {
			// The do-while(false) lets each guard break out. There is no login before init, when
			// auto login is off, or while a session is open or opening.
			do {
				if (plugin.session == null) {
					break;
				}
				if (!plugin.session.autoLogin) {
					break;
				}
				Session session = Session.getActiveSession();
				if (session != null && (session.isOpened() || session.getState() == SessionState.OPENING)) {
					break;
				}
				plugin.session.login();
			} while (false);
		}
	}

	private void restoreSession() {
		// Made here, in run on the UI thread, so the handler binds to that thread's looper.
		owner.mainHandler = new Handler();
		do {
			if (!owner.allowSessionRestore) {
				break;
			}
			Session session = new Session.Builder(owner.activity).setApplicationId(owner.appId).build();
			// Only a cached token lets the session open without the login page. In any other
			// state, the active session is left as it was.
			if (session.getState() != SessionState.CREATED_TOKEN_LOADED) {
				break;
			}
			Session.setActiveSession(session);
			Session.OpenRequest request = new Session.OpenRequest(owner.activity);
			request.setCallback(owner.statusCallback);
			// Uses the shared request code, so the open's result comes back through the same
			// activity result path as a login.
			request.setRequestCode(PluginConstants.REQUEST_CODE);
			session.openForRead(request);
		} while (false);
	}
}
