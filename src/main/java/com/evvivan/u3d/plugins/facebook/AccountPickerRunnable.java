/*
 * Reacts to an open session once per login. run() checks for an open active session and for
 * owner.userLoaded, then tells the game the session is open and requests /me through requestUser.
 * Other code can call requestUser with its own listener. The callback writes the user onto the
 * shared FacebookSns fields before the listener sees it.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * Follows an opened or updated session: on a new login tells the game the session is open (which
 * replays the bridge's pending work), then fetches the user (/me). The user is kept on the owner
 * and handed to its session listener, which sends the profile; the friends are fetched after it.
 */
class AccountPickerRunnable implements Runnable {
	/**
	 * Sent as the fields parameter of /me, so the request asks for exactly these user fields.
	 */
	static final String USER_FIELDS = "id,name,first_name,middle_name,last_name,username,gender,locale,"
			+ "birthday,link,location,email,picture";

	final FacebookSns owner;

	AccountPickerRunnable(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			return;
		}
		// The user listener sets userLoaded once the user is loaded, and each login clears it: a
		// token update or a refused permission request neither opens the session again nor loads the
		// user again (which would replay the bridge's pending work a second time).
		if (owner.userLoaded) return;
		// Announced before the /me request goes out, because that answer only arrives later,
		// asynchronously.
		owner.notifySessionOpened(session);
		requestUser(owner, owner.sessionListener);
	}

	/**
	 * Fetches /me with the fields the profile message reads, and hands the outcome to listener.
	 */
	static void requestUser(final FacebookSns owner, final UserInfoListener listener) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			return;
		}
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// On an error the owner's user fields keep their earlier values, and showProfile
				// is not called.
				if (response.getError() != null) {
					listener.onFailure(response.getError().getException());
					return;
				}
				if (user != null) {
					owner.currentUser = user;
					owner.userId = user.getId();
					owner.userName = user.getName();
				}
				// A null user with no error still reaches the listener, but the owner's fields and
				// the profile are left untouched.
				listener.onUserInfo(user);
				if (user != null) {
					owner.showProfile();
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", USER_FIELDS);
		request.setParameters(parameters);
		request.executeAsync();
	}
}
