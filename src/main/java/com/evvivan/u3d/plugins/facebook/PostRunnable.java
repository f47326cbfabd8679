/*
 * Builds one RequestCallback story from the constructor arguments. Running the runnable either
 * posts that story at once or, when logged out, parks it as the bridge's pendingCallback and
 * starts a publish login.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Posts an Open Graph story: an action of type action whose property object holds an object of
 * the given type, title, message (description), icon and source URL (see OpenGraphStoryRunnable).
 * When not logged in, the story is kept pending and a login with publish rights is started;
 * PendingFlushRunnable posts it after login.
 */
class PostRunnable implements Runnable {
	final FacebookBridge plugin;
	/**
	 * One story object per runnable, so running it twice posts or parks that same instance.
	 */
	private final RequestCallback story = new RequestCallback();
	
	PostRunnable(FacebookBridge plugin, String type, String iconUrl, String title, String message,
			String action, String object, String objectSrc) {
		this.plugin = plugin;
		story.postGraphType = type;
		story.url = iconUrl;
		story.objectPropertyKey = title;
		story.objectPropertyValue = message;
		story.actionType = action;
		story.actionPropertyKey = object;
		story.graphObjectAction = objectSrc;
	}

	@Override
	public void run() {
		if (!plugin.session.isLoggedIn()) {
			// Replaces any story parked earlier; only the latest waits for login.
			plugin.pendingCallback = story;
			plugin.session.loginWithPublish();
		}
		else plugin.session.postStory(story);
	}

}
