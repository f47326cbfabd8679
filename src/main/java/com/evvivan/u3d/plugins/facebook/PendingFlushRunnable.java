/*
 * Drains work queued on the bridge. Each non-null pending item is handed to the session's matching
 * method in a fixed order (image, feed, screenshot, message, multi-picker, story). Each item is
 * cleared only after it has been passed on. While session is null nothing is sent, and every item
 * stays queued for a later run.
 */
package com.evvivan.u3d.plugins.facebook;

class PendingFlushRunnable implements Runnable {
	final FacebookBridge plugin;
	
	PendingFlushRunnable(FacebookBridge plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		// Each item is cleared once it is handed to the session, so a later run does not send it again.
		if (plugin.pendingImageData != null && plugin.session != null) {
			plugin.session.postImage(plugin.pendingImageData, plugin.pendingImageName);
			plugin.pendingImageData = null;
			plugin.pendingImageName = null;
		}
		if (plugin.pendingFeed != null && plugin.session != null) {
			plugin.session.postShare(plugin.pendingFeed);
			plugin.pendingFeed = null;
		}
		if (plugin.pendingPhotoData != null && plugin.session != null) {
			plugin.session.postScreenshot(plugin.pendingPhotoData, plugin.pendingPhotoName);
			plugin.pendingPhotoData = null;
			plugin.pendingPhotoName = null;
		}
		if (plugin.pendingMessage != null && plugin.session != null) {
			plugin.session.shareLink(plugin.pendingMessage);
			plugin.pendingMessage = null;
		}
		if (plugin.pendingPickerMulti != null && plugin.session != null) {
			// A missing min or max bound becomes 0 when the picker is shown, for example min null
			// and max 5 gives the range 0 to 5.
			int min = plugin.pendingPickerMin != null ? plugin.pendingPickerMin : 0;
			int max = plugin.pendingPickerMax != null ? plugin.pendingPickerMax : 0;
			plugin.session.showAchievementDialog(plugin.pendingPickerMulti, true, min, max);
			plugin.pendingPickerMulti = null;
			if (plugin.pendingPickerMin != null) plugin.pendingPickerMin = null;
			if (plugin.pendingPickerMax != null) plugin.pendingPickerMax = null;
		}
		if (plugin.pendingCallback != null && plugin.session != null) {
			plugin.session.postStory(plugin.pendingCallback);
			plugin.pendingCallback = null;
		}
	}

}
