/*
 * Reacts to Facebook SDK session callbacks for the owner. A callback carrying an exception is
 * handled alone and ends the call. Otherwise a null session only clears loginPending, and the
 * state decides the rest: CLOSED and CLOSED_LOGIN_FAILED end pending work with cancel or error
 * reports, OPENED requests publish permissions or shows the account picker, and
 * OPENED_TOKEN_UPDATED completes a publish or permissions request. Before login() restarts a
 * session, the owner's queued posts are copied to the bridge through its pending setters.
 */
package com.evvivan.u3d.plugins.facebook;

import android.util.Log;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Handles every session status change from the Facebook SDK. Flags on the owner are checked in a
 * fixed order: publishPermissionsPending first, then permissionsRequestPending, then the plain
 * login.
 */
class SessionStateListener implements Session.StatusCallback {
	final FacebookSns owner;
	
	SessionStateListener(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void call(Session session, SessionState state, Exception ex) {
		Log.i("AcmeKit-Facebook-SNS", "state: " + state.toString());
		if (ex != null) {
			if (owner.publishPermissionsPending) {
				String msg = ex.getMessage();
				Log.i("AcmeKit-Facebook-SNS", "requestPublishPermissions - error: " + msg);

				// When the message contains either fragment, the queued items are handed to the
				// bridge and login() restarts, instead of an error being reported for each item.
				if (msg != null && (msg.indexOf("basic read permission") >= 0 || msg.indexOf("different Facebook user") >= 0)) {
					owner.publishPermissionsPending = false;
					FacebookBridge.getInstance().setPendingFeed(owner.pendingShare);
					FacebookBridge.getInstance().setPendingImage(owner.pendingScreenshot, owner.pendingScreenshotMessage);
					FacebookBridge.getInstance().setPendingPhoto(owner.pendingImage, owner.pendingImageMessage);
					FacebookBridge.getInstance().setPendingScore(owner.pendingScore);
					FacebookBridge.getInstance().setPendingImageUrl(owner.pendingAchievement);
					FacebookBridge.getInstance().setPendingCallback(owner.pendingStory);
					FacebookBridge.getInstance().setPendingMessage(owner.pendingLink);
					
					owner.login();
				}
				else {
					// Any other publish error first resets authFailed and shows the account
					// picker. Then each queued item that is set gets its own error callback, and
					// the item is cleared.
					owner.publishPermissionsPending = false;
					owner.authFailed = false;
					owner.showAccountPicker();

					if (owner.pendingScreenshot != null) {
						owner.reportUploadError(ex);
						owner.pendingScreenshot = null;
						owner.pendingScreenshotMessage = null;
					}
					
					if (owner.pendingShare != null) {
						owner.reportShareError(ex);
						owner.pendingShare = null;
					}
					
					if (owner.pendingImage != null) {
						owner.reportPostError(ex);
						owner.pendingImage = null;
						owner.pendingImageMessage = null;
					}
					
					if (owner.pendingScore != null) {
						owner.reportScoreError(ex);
						owner.pendingScore = null;
					}
					
					if (owner.pendingAchievement != null) {
						owner.reportAchievementError(ex);
						owner.pendingAchievement = null;
					}
					
					if (owner.pendingStory != null) {
						FacebookBridge.getInstance().onShareError(ex.getMessage());
						owner.pendingStory = null;
					}
					
					if (owner.pendingLink != null) {
						FacebookBridge.getInstance().onStatusError(ex.getMessage());
						owner.pendingLink = null;
					}
				}
			}
			else if (owner.permissionsRequestPending) {
				String msg = ex.getMessage();
				// The flag is cleared either way, but an error is reported only for the two
				// message fragments; any other permission error produces no callback.
				if (msg != null && (msg.indexOf("basic read permission") >= 0 || msg.indexOf("different Facebook user") >= 0)) {
					owner.permissionsRequestPending = false;
					FacebookBridge.getInstance().onPermissionsError(owner.pendingPermissions, PluginConstants.ERROR_SESSION_INVALIDATED);
				}
				else owner.permissionsRequestPending = false;
			}
			else {
				// With no publish or permissions request pending, the exception belongs to the
				// login itself.
				if (owner.loginPending) owner.loginPending = false;
				// A login page the user left reports a cancel; any other login failure an error.
				if (ex instanceof FacebookOperationCanceledException) FacebookBridge.getInstance().onCancelled();
				else owner.reportLoginError(ex);
			}
			
			// Returning keeps the state handling below from running for a callback that carried an
			// exception.
			return;
		}

		// A null session clears loginPending and reports nothing.
		if (session == null) {
			if (owner.loginPending) owner.loginPending = false;
			return;
		}

		if (state.equals(SessionState.CLOSED)) {
			// onCancelled fires for every CLOSED state before the flags are checked, so a pending
			// publish request gets both the cancel report and a new login.
			FacebookBridge.getInstance().onCancelled();
			
			if (owner.publishPermissionsPending) {
				owner.publishPermissionsPending = false;
				FacebookBridge.getInstance().setPendingFeed(owner.pendingShare);
				FacebookBridge.getInstance().setPendingImage(owner.pendingScreenshot, owner.pendingScreenshotMessage);
				FacebookBridge.getInstance().setPendingPhoto(owner.pendingImage, owner.pendingImageMessage);
				FacebookBridge.getInstance().setPendingScore(owner.pendingScore);
				FacebookBridge.getInstance().setPendingImageUrl(owner.pendingAchievement);
				FacebookBridge.getInstance().setPendingCallback(owner.pendingStory);
				FacebookBridge.getInstance().setPendingMessage(owner.pendingLink);
				
				owner.login();
			}
			else if (owner.permissionsRequestPending) {
				owner.permissionsRequestPending = false;
				FacebookBridge.getInstance().onPermissionsError(owner.pendingPermissions, PluginConstants.ERROR_SESSION_INVALIDATED);
			}
			else if (owner.loginPending) {
				owner.loginPending = false;
			}
		}
		else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
			FacebookBridge.getInstance().onError(PluginConstants.ERROR_SESSION_OPEN_FAILED);
			if (owner.loginPending) owner.loginPending = false;
		}
		else if (state.equals(SessionState.OPENED)) {
			if (session.isOpened()) {
				// beginSessionOpen is called only when publishRequired is set, publishRequested is
				// false and the session lacks the required permissions; every other opened case
				// shows the account picker.
				if (owner.publishRequired && !owner.publishRequested) {
					if (!owner.hasRequiredPermissions(session)) {
						owner.beginSessionOpen(session);
					}
					else {
						owner.showAccountPicker();
					}
				}
				else {
					owner.showAccountPicker();
				}

			}

			// loginPending is cleared for OPENED even when session.isOpened() is false.
			if (owner.loginPending) owner.loginPending = false;
		}
		else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			if (owner.publishPermissionsPending) {
				owner.publishPermissionsPending = false;
				// After a successful publish grant authFailed becomes true, whereas the publish
				// error path sets it to false.
				owner.authFailed = true;
				owner.showAccountPicker();

				// With the updated token, each queued item is posted again in this order:
				// screenshot, share, score, achievement, image, story, link.
				if (owner.pendingScreenshot != null) owner.postImage(owner.pendingScreenshot, owner.pendingScreenshotMessage);
				if (owner.pendingShare != null) owner.postShare(owner.pendingShare);
				if (owner.pendingScore != null) owner.postScore(owner.pendingScore);
				if (owner.pendingAchievement != null) owner.postAchievement(owner.pendingAchievement);
				if (owner.pendingImage != null) owner.postScreenshot(owner.pendingImage, owner.pendingImageMessage);
				if (owner.pendingStory != null) owner.postStory(owner.pendingStory);
				if (owner.pendingLink != null) owner.shareLink(owner.pendingLink);
			}
			else if (owner.permissionsRequestPending) {
				owner.permissionsRequestPending = false;
				FacebookBridge.getInstance().onPermissionsGranted(owner.pendingPermissions);
				
				if (owner.pendingPhotoParams != null) {
					// pendingPhotoParams holds photoId, userId, x and y in that order; with fewer
					// than four entries no dialog opens and the list is kept. Example: ["p", "u",
					// "10", "20"] opens the photo dialog at x 10, y 20.
					if (owner.pendingPhotoParams.size() > 3) {
						String photoId, userId, xs, ys;
						int x = 0, y = 0;
						photoId = owner.pendingPhotoParams.get(0);
						userId = owner.pendingPhotoParams.get(1);
						xs = owner.pendingPhotoParams.get(2);
						ys = owner.pendingPhotoParams.get(3);
						// A null coordinate stays 0; a non-numeric one throws
						// NumberFormatException out of call.
						if (xs != null) x = Integer.parseInt(xs);
						if (ys != null) y = Integer.parseInt(ys);
						
						// Clearing the list before showing the dialog means a later token update
						// does not open it again.
						owner.pendingPhotoParams.clear();
						
						owner.showPhotoDialog(photoId, userId, x, y);
					}
				}
			}
		}
	}
}
