/*
 * Fills the feed dialog builder from the constructor's strings and keeps the dialog in
 * owner.webDialog while it is shown. It reports exactly one bridge event, tagged with FEED_TYPE.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

/**
 * Shows the feed dialog with the story about passing a friend's score. A post goes to
 * onFeedResult("feed", postId); a cancel or an error to onFeedResultError("feed", message).
 */
class FriendStoryRunnable implements Runnable {
	/**
	 * Passed to both the result and the error callback, so the receiver can tell which dialog they
	 * came from.
	 */
	static final String FEED_TYPE = "feed";
	
	final FacebookSns owner;
	final String link;
	final String caption;
	final String name;
	final String description;
	final String picture;
	
	FriendStoryRunnable(FacebookSns owner, String link, String caption, String name,
			String description, String picture) {
		this.owner = owner;
		this.link = link;
		this.caption = caption;
		this.name = name;
		this.description = description;
		this.picture = picture;
	}

	@Override
	public void run() {
		WebDialog dialog = new WebDialog.FeedDialogBuilder(owner.activity, Session.getActiveSession())
				.setLink(link)
				.setCaption(caption)
				.setName(name)
				.setDescription(description)
				.setPicture(picture)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Cleared before reporting, so a close after completion does nothing.
						owner.webDialog = null;
						String postId = (values != null) ? values.getString("post_id") : null;
						// Success needs both no error and a post id. A completion without an error
						// but without post_id is reported as a cancel.
						if (error == null && postId != null) {
							FacebookBridge.getInstance().onFeedResult(FEED_TYPE, postId);
							return;
						}
						String message = PluginConstants.ERROR_DIALOG_CANCELLED;
						// A cancel exception keeps the fixed cancelled message, while other errors
						// pass on their own message.
						if (error != null && !(error instanceof FacebookOperationCanceledException)) {
							message = error.getMessage();
						}
						FacebookBridge.getInstance().onFeedResultError(FEED_TYPE, message);
					}
				})
				.build();
		owner.webDialog = dialog;
		dialog.show();
	}
}
