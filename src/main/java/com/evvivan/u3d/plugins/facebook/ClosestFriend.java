/*
 * A plain mutable holder: id and name start null and score starts at 0 until filled in.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * The friend found by findClosestFriend, with his or her stored score.
 */
class ClosestFriend {
	final FacebookSns owner;
	String id = null;
	String name = null;
	int score = 0;
	
	ClosestFriend(FacebookSns owner) {
		this.owner = owner;
	}
}
