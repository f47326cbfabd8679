/*
 * One callback with the fetched user, one with the failure's exception.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.model.GraphUser;

/**
 * Gets the outcome of the /me request.
 */
interface UserInfoListener {
	void onUserInfo(GraphUser user);

	void onFailure(Exception ex);
}
