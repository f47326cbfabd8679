/*
 * Packs the picker options into the intent extras that FriendPickerActivity.onCreate reads. It
 * then starts that screen for a result under PluginConstants.REQUEST_CODE.
 */
package com.evvivan.u3d.plugins.facebook;

import android.content.Intent;

/**
 * Opens FriendPickerActivity. Its result comes back through FacebookSns.handleActivityResult.
 */
class AchievementDialogRunnable implements Runnable {
	final FacebookSns owner;
	final boolean multiSelect;
	final boolean frictionless;
	final int min;
	final int max;

	/**
	 * @param multiSelect Whether several friends may be picked.
	 * @param frictionless Unused by the picker.
	 * @param min The least number of friends to pick.
	 * @param max The most friends to pick; 0 or less means FacebookBridge.MAX_FRIENDS_COUNT.
	 */
	AchievementDialogRunnable(FacebookSns owner, boolean multiSelect, boolean frictionless,
			int min, int max) {
		this.owner = owner;
		this.multiSelect = multiSelect;
		this.frictionless = frictionless;
		this.min = min;
		this.max = max;
	}

	@Override
	public void run() {
		Intent intent = new Intent(owner.activity, FriendPickerActivity.class);
		intent.putExtra(FriendPickerActivity.EXTRA_MULTI_SELECT, multiSelect);
		intent.putExtra(FriendPickerActivity.EXTRA_MIN, min);
		// max is passed as given, and the activity replaces 0 or less. For example, max 0 here
		// means FacebookBridge.MAX_FRIENDS_COUNT there.
		intent.putExtra(FriendPickerActivity.EXTRA_MAX, max);
		// Login uses the same request code, so the picker's result is told apart by the source
		// extra it carries.
		owner.activity.startActivityForResult(intent, PluginConstants.REQUEST_CODE);
	}
}
