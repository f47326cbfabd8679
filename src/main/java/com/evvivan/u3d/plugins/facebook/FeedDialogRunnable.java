/*
 * Runs the friends query synchronously on the thread that calls run. The resulting string goes
 * straight to the bridge.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Reports the friends table rows matching a where clause through onFriendsFetched, which also
 * replays a pending invite or app request now that the friends are known.
 */
class FeedDialogRunnable implements Runnable {
	final FacebookSns owner;
	final String whereClause;

	/**
	 * @param whereClause The where clause of the friends query, e.g. "active = 1".
	 */
	FeedDialogRunnable(FacebookSns owner, String whereClause) {
		this.owner = owner;
		this.whereClause = whereClause;
	}

	@Override
	public void run() {
		FacebookBridge.getInstance().onFriendsFetched(owner.queryFriendsAsString(whereClause));
	}
}
