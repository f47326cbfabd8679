/*
 * Builds and shows the requests web dialog, then turns its single completion callback into one
 * bridge event chosen by isInvite. owner.webDialog holds the dialog while it is on screen, so
 * CloseDialogRunnable can dismiss it.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

/**
 * Shows the requests dialog built from the given params. An invite ends in onInviteSent or
 * onInviteError, an app request in onAppRequestSent or onAppRequestError.
 */
class AppRequestDialogRunnable implements Runnable {
	final FacebookSns owner;
	final Bundle params;
	final boolean isInvite;

	AppRequestDialogRunnable(FacebookSns owner, Bundle params, boolean isInvite) {
		this.owner = owner;
		this.params = params;
		this.isInvite = isInvite;
	}

	@Override
	public void run() {
		WebDialog dialog = new WebDialog.RequestsDialogBuilder(owner.activity,
				Session.getActiveSession(), params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Cleared first on every outcome, so a later close finds no stale dialog.
						owner.webDialog = null;
						String requestId = (values != null) ? values.getString("request") : null;
						// Success needs both no error and a request id. A completion with no error
						// but no request value is reported as a cancel.
						if (error == null && requestId != null) {
							if (isInvite) FacebookBridge.getInstance().onInviteSent();
							else FacebookBridge.getInstance().onAppRequestSent();
							return;
						}
						String message = PluginConstants.ERROR_DIALOG_CANCELLED;
						// A cancel exception keeps the fixed cancelled message. Any other error
						// passes on its own message.
						if (error != null && !(error instanceof FacebookOperationCanceledException)) {
							message = error.getMessage();
						}
						if (isInvite) FacebookBridge.getInstance().onInviteError(message);
						else FacebookBridge.getInstance().onAppRequestError(message);
					}
				})
				.build();
		owner.webDialog = dialog;
		dialog.show();
	}
}
