/*
 * Checks the login first, then builds the requests dialog with the default title and message. It
 * keeps the dialog in owner.webDialog while the dialog is on screen.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

/**
 * Shows the requests dialog with the default invite title and message, letting the user pick the
 * friends. The id of a sent request goes to onInviteResult. Logged out, no dialog is shown.
 */
class InviteDialogRunnable implements Runnable {
	final FacebookSns owner;

	InviteDialogRunnable(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (!owner.isLoggedIn()) return;
		WebDialog dialog = new WebDialog.RequestsDialogBuilder(owner.activity, Session.getActiveSession())
				.setTitle(PluginConstants.DEFAULT_DIALOG_TITLE)
				.setMessage(PluginConstants.DEFAULT_DIALOG_MESSAGE)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Cleared before reporting on every outcome, so a later close does
						// nothing.
						owner.webDialog = null;
						// Only a completion without an error is reported; an error or a cancel
						// sends nothing. The id passed on is null when the values hold no request
						// key.
						if (error == null && values != null) {
							FacebookBridge.getInstance().onInviteResult(values.getString("request"));
						}
					}
				})
				.build();
		owner.webDialog = dialog;
		dialog.show();
	}
}
