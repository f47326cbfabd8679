/*
 * Builds and shows an AlertDialog on the owner's activity. It has a logout button when logged in;
 * otherwise it has only a close button.
 */
package com.evvivan.u3d.plugins.facebook;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows who is logged in, with a button to log out.
 */
class SettingsRunnable implements Runnable {
	final FacebookSns owner;

	SettingsRunnable(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
		builder.setTitle("Facebook");
		if (owner.isLoggedIn()) {
			// A null userName shows as an empty name rather than "null".
			builder.setMessage("Logged in as " + (owner.userName != null ? owner.userName : ""));
			builder.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					owner.logout();
				}
			});
		}
		else {
			builder.setMessage("Not logged in.");
		}
		// A null listener just dismisses the dialog.
		builder.setNegativeButton("Close", null);
		builder.show();
	}
}
