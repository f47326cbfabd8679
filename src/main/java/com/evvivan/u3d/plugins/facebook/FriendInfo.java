/*
 * A plain holder filled by the leaderboard query. LeaderboardActivity shows its rank, name, score
 * and picture.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * One leaderboard row read from the friends table.
 */
class FriendInfo {
	/** The 1-based rank of the row. */
	int index = 0;
	String id = null;
	String name = null;
	/** The decoded picture url. */
	String picturePath = null;
	int score = 0;
}
