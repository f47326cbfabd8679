/*
 * Passes the owner's own userId to showPhotoDialog, read when the runnable runs rather than when
 * it is built.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Tags the current user on a photo, through the same path as tagging any user.
 */
class TagPhotoRunnable implements Runnable {
	final FacebookSns owner;
	final String photo;
	final int x;
	final int y;

	TagPhotoRunnable(FacebookSns owner, String photo, int x, int y) {
		this.owner = owner;
		this.photo = photo;
		this.x = x;
		this.y = y;
	}

	@Override
	public void run() {
		owner.showPhotoDialog(photo, owner.userId, x, y);
	}
}
