/*
 * Static helpers check the current Unity activity for a granted permission or a declared activity.
 * When something is missing, they log an error under the tag "Unity". Both checks return false
 * when no activity is present, so a check made too early fails instead of throwing.
 */
package com.evvivan.u3d.plugins.facebook;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Checks of what the plug-in needs from the host app's manifest.
 */
final class PluginChecks {
	private static final String LOG_TAG = "Unity";

	private PluginChecks() {
	}

	/**
	 * Tells whether the permission is granted to the app. When it is not and logMissing is set,
	 * the permission and the message are logged as an error.
	 */
	static boolean requirePermission(String permission, boolean logMissing, String message) {
		Activity activity = UnityPlayer.currentActivity;
		// checkCallingOrSelfPermission also passes when the app itself holds the permission, not
		// only a calling process.
		boolean granted = activity != null
				&& activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		if (!granted && logMissing) {
			logError("Missing permission " + permission + " in AndroidManifest.xml: " + message);
		}
		return granted;
	}

	/**
	 * Tells whether the activity class can be loaded and is declared in the app's manifest. When
	 * it is not and logMissing is set, the class and the message are logged as an error.
	 */
	static boolean requireClass(String className, boolean logMissing, String message) {
		boolean found = false;
		Activity activity = UnityPlayer.currentActivity;
		try {
			// The class must load and also be registered in the manifest. getActivityInfo throws
			// when it is not, and the catch turns that into false. A null activity leaves found
			// false without any lookup.
			Class.forName(className);
			if (activity != null) {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
				found = true;
			}
		} catch (Exception ex) {
			found = false;
		}
		if (!found && logMissing) {
			logError("Missing activity " + className + " in AndroidManifest.xml: " + message);
		}
		return found;
	}

	static void logError(String message) {
		Log.e(LOG_TAG, message);
	}
}
