/*
 * Small static helpers shared by the plug-in: an empty-string test, URL-decoding of stored picture
 * URLs, an MD5 checksum and a network check on the current Unity activity. Each one catches its
 * own failures and answers with "", null or false instead of throwing.
 */
package com.evvivan.u3d.plugins.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.security.MessageDigest;

final class PluginUtils {

	private PluginUtils() {
	}

	/**
	 * A null or zero-length string is empty.
	 */
	static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Decodes a picture URL stored URL-encoded in the friends table. Gives "" for null or a value
	 * that does not decode.
	 */
	static String decodePicture(String picture) {
		if (picture == null) {
			return "";
		}
		try {
			// "a%2Fb" decodes to "a/b" and a plus sign turns into a space; a broken escape such as
			// "%zz" throws and gives "".
			return URLDecoder.decode(picture, "utf-8");
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * The checksum sent with a score or an achievement to the game's server: the MD5 of the UTF-8
	 * bytes, as 32 lower-case hex digits.
	 */
	static String checksum(String value) {
		if (value == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return HexUtils.encode(digest.digest(value.getBytes("utf-8")));
		} catch (Exception ex) {
			// Null also comes back when MD5 or UTF-8 is unavailable, so callers must handle a null
			// checksum as well as a null input.
			return null;
		}
	}

	/**
	 * Tells whether the player's activity has a connected network.
	 */
	static boolean isNetworkAvailable() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// getActiveNetworkInfo is null when there is no default network, which counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
