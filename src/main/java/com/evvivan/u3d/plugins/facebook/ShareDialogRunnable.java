/*
 * Opens the feed WebDialog on the active session when that session has all permissions, and keeps
 * the dialog in owner.webDialog while it is shown. Otherwise the params go to pendingShare,
 * beginSessionOpen asks for the permissions, and nothing is shown now. The completion listener
 * clears webDialog and this pending share, then sorts the outcome into a post, a cancel or an
 * error.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

/**
 * Shows the feed dialog. Without publish permissions the params are kept as the owner's pending
 * share and the permissions are asked for first. A post ends in onFeedCleared, a cancel or error in
 * onFeedError.
 */
class ShareDialogRunnable implements Runnable {
	final FacebookSns owner;
	private final ShareDialogParams params;
	private final String name;
	private final String message;
	private final String link;
	private final String caption;
	private final String pictureUrl;
	
	ShareDialogRunnable(FacebookSns owner, ShareDialogParams params, String name, String message,
			String link, String caption, String pictureUrl) {
		this.owner = owner;
		this.params = params;
		this.name = name;
		this.message = message;
		this.link = link;
		this.caption = caption;
		this.pictureUrl = pictureUrl;
	}

	@Override
	public void run() {
		Session session = Session.getActiveSession();
		if (!owner.hasAllPermissions(session)) {
			owner.pendingShare = params;
			owner.beginSessionOpen(session);
			return;
		}
		WebDialog dialog = new WebDialog.FeedDialogBuilder(owner.activity, session)
				.setName(name)
				.setCaption(caption)
				.setDescription(message)
				.setLink(link)
				.setPicture(pictureUrl)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Cleared first on every path, so the owner does not keep a finished
						// dialog.
						owner.webDialog = null;
						// Reference check, so a newer pending share stays queued.
						if (owner.pendingShare == params) owner.pendingShare = null;
						// Only a returned post_id counts as posted. A null error with no post_id
						// is reported as a cancel.
						if (error == null && values != null && values.getString("post_id") != null) {
							FacebookBridge.getInstance().onFeedCleared();
							return;
						}
						String text = PluginConstants.ERROR_DIALOG_CANCELLED;
						// A user cancel keeps the fixed cancel text; any other error sends its own
						// message.
						if (error != null && !(error instanceof FacebookOperationCanceledException)) {
							text = error.getMessage();
						}
						FacebookBridge.getInstance().onFeedError(text);
					}
				})
				.build();
		owner.webDialog = dialog;
		dialog.show();
	}

}
