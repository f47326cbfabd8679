package com.evvivan.u3d.plugins.facebook;

import android.content.Intent;

/**
 * Opens FriendPickerActivity. Its result comes back through FacebookSns.handleActivityResult.
 */
class AchievementDialogRunnable implements Runnable {
	final FacebookSns owner;
	final boolean showSysGen;
	final boolean frictionless;
	final int maxItemCount;
	final int priority;

	/**
	 * @param showSysGen Whether several friends may be picked.
	 * @param frictionless Unused by the picker.
	 * @param maxItemCount The least number of friends to pick.
	 * @param priority The most friends to pick; 0 or less means FacebookBridge.MAX_FRIENDS_COUNT.
	 */
	AchievementDialogRunnable(FacebookSns owner, boolean showSysGen, boolean frictionless,
			int maxItemCount, int priority) {
		this.owner = owner;
		this.showSysGen = showSysGen;
		this.frictionless = frictionless;
		this.maxItemCount = maxItemCount;
		this.priority = priority;
	}

	@Override
	public void run() {
		Intent intent = new Intent(owner.activity, FriendPickerActivity.class);
		intent.putExtra(FriendPickerActivity.EXTRA_MULTI_SELECT, showSysGen);
		intent.putExtra(FriendPickerActivity.EXTRA_MIN, maxItemCount);
		intent.putExtra(FriendPickerActivity.EXTRA_MAX, priority);
		owner.activity.startActivityForResult(intent, PluginConstants.REQUEST_CODE);
	}
}
