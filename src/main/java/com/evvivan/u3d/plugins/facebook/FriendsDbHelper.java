/*
 * SQLiteOpenHelper creates the friends table the first time the database file is opened. When
 * DATABASE_VERSION rises, the table is dropped and created again.
 */
package com.evvivan.u3d.plugins.facebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the table friends: the player and his or her friends, with pictures and scores.
 */
class FriendsDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "facebook_friends.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	FriendsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so there is one row per user id. installed, score, active and
		// role are integer columns.
		db.execSQL("create table friends (id text primary key, username text, first_name text, "
				+ "middle_name text, last_name text, name text, gender text, locale text, birthday text, "
				+ "link text, country text, state text, city text, email text, installed integer, "
				+ "picture text, score integer, active integer, role integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop and recreate: an upgrade loses all stored friends and scores.
		db.execSQL("drop table if exists friends");
		onCreate(db);
	}
}
