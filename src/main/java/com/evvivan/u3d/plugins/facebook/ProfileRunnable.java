/*
 * Asks the Graph API for the active session's friends with an explicit field list, asynchronously.
 * On success, saveFriends stores the list before onConnected is called, so the listener reads the
 * new table. On error, only onFailure is called and the stored table is left as it was.
 */
package com.evvivan.u3d.plugins.facebook;

import java.util.List;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * Fetches the user's friends into the friends table; the owner's request listener then reports
 * them, or the failure with a retry.
 */
class ProfileRunnable implements Runnable {
	final FacebookSns owner;

	ProfileRunnable(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				if (response.getError() != null) {
					owner.requestListener.onFailure(response.getError().getException());
					return;
				}
				owner.saveFriends(users);
				owner.requestListener.onConnected();
			}
		});
		Bundle params = request.getParameters();
		params.putString("fields", "id,name,first_name,middle_name,last_name,username,gender,locale,"
				+ "birthday,link,location,email,installed,picture");
		request.setParameters(params);
		request.executeAsync();
	}
}
