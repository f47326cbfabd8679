/*
 * Builds the generic friends web dialog with the target id as its only parameter. It keeps the
 * dialog in owner.webDialog while it is shown. The completion maps to exactly one bridge call
 * carrying that same id.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

/**
 * Shows Facebook's friends dialog, which sends a friend request to the given id. The page answers
 * action=1 when the request was sent: onFriendRequestResult(id, sent). Errors and a cancel go to
 * onFriendRequestError with the same id.
 */
class FriendRequestRunnable implements Runnable {
	final FacebookSns owner;
	final String to;
	
	FriendRequestRunnable(FacebookSns owner, String to) {
		this.owner = owner;
		this.to = to;
	}

	@Override
	public void run() {
		Bundle params = new Bundle();
		params.putString("id", to);
		WebDialog dialog = new WebDialog.Builder(owner.activity, Session.getActiveSession(), "friends", params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Cleared before reporting on every outcome, so a later close does
						// nothing.
						owner.webDialog = null;
						if (error == null) {
							String action = (values != null) ? values.getString("action") : null;
							// Any completion without an error counts as a result. An action other
							// than "1", or none at all, gives sent false.
							FacebookBridge.getInstance().onFriendRequestResult(to, "1".equals(action));
						}
						else if (error instanceof FacebookOperationCanceledException) {
							FacebookBridge.getInstance().onFriendRequestError(to, PluginConstants.ERROR_DIALOG_CANCELLED);
						}
						else {
							FacebookBridge.getInstance().onFriendRequestError(to, error.getMessage());
						}
					}
				})
				.build();
		owner.webDialog = dialog;
		dialog.show();
	}
}
