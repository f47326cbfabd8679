package com.evvivan.u3d.plugins.facebook;

/**
 * Reports the friends table rows matching a where clause through onSessionChanged, which also
 * replays a pending invite or app request now that the friends are known.
 */
class FeedDialogRunnable implements Runnable {
	final FacebookSns owner;
	final String jsonFeed;

	/**
	 * @param jsonFeed The where clause of the friends query, e.g. "active = 1".
	 */
	FeedDialogRunnable(FacebookSns owner, String jsonFeed) {
		this.owner = owner;
		this.jsonFeed = jsonFeed;
	}

	@Override
	public void run() {
		FacebookBridge.getInstance().onSessionChanged(owner.queryFriendsAsString(jsonFeed));
	}
}
