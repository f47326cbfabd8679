/*
 * Reads min, max and multi-select from the launching intent. It reuses the tagged fragment after
 * recreation or adds a new one, and loads the friend list on each start. The result is set to
 * cancelled up front, so leaving by back reports RESULT_CANCELED. A selection within range
 * replaces that with RESULT_OK.
 */
package com.evvivan.u3d.plugins.facebook;

import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

/**
 * The friend picker screen: the SDK's FriendPickerFragment. Done hands the selection to
 * FacebookBridge.setFriendList and returns RESULT_OK; back returns RESULT_CANCELED. Either result
 * carries the source extra that FacebookSns.handleActivityResult reads.
 */
public class FriendPickerActivity extends FragmentActivity implements PickerFragment.OnDoneButtonClickedListener {
	/** The tag of the picker fragment. */
	public static final String FRAGMENT_TAG = "friend_picker";
	/**
	 * Extra keys written by AchievementDialogRunnable.
	 */
	static final String EXTRA_MULTI_SELECT = "FP_MULTI_SELECT";
	static final String EXTRA_MIN = "FP_MIN";
	static final String EXTRA_MAX = "FP_MAX";

	private FriendPickerFragment picker;
	private int min;
	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_picker);

		Intent intent = getIntent();
		min = intent.getIntExtra(EXTRA_MIN, 0);
		max = intent.getIntExtra(EXTRA_MAX, 0);
		// For example, a max of 0 from the intent becomes FacebookBridge.MAX_FRIENDS_COUNT. min
		// has no such default and stays 0 when missing.
		if (max <= 0) max = FacebookBridge.MAX_FRIENDS_COUNT;

		// After recreation the fragment manager restores the fragment. Looking it up by tag first
		// avoids adding a second one.
		picker = (FriendPickerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (picker == null) {
			Bundle args = new Bundle();
			// Multi-select defaults to true when the extra is missing.
			args.putBoolean(FriendPickerFragment.MULTI_SELECT_BUNDLE_KEY, intent.getBooleanExtra(EXTRA_MULTI_SELECT, true));
			args.putString(FriendPickerFragment.TITLE_TEXT_BUNDLE_KEY, getString(R.string.friend_picker_title));
			args.putString(FriendPickerFragment.DONE_BUTTON_TEXT_BUNDLE_KEY, getString(R.string.friend_picker_done));
			picker = new FriendPickerFragment(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.friend_picker_container, picker, FRAGMENT_TAG).commit();
		}
		// Set on both paths, so a fragment restored after recreation reports to this activity.
		picker.setOnDoneButtonClickedListener(this);
		setResult(RESULT_CANCELED, resultIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loaded in onStart rather than onCreate, so the list is requested each time the screen
		// becomes visible.
		picker.loadData(false);
	}

	@Override
	public void onDoneButtonClicked(PickerFragment<?> fragment) {
		List<GraphUser> selection = picker.getSelection();
		// A count out of range keeps the screen open with a hint. With min 1 and max 5, picking 0
		// or 6 friends shows the toast and returns nothing.
		if (selection.size() < min || selection.size() > max) {
			Toast.makeText(this, getString(R.string.friend_picker_count, min, max), Toast.LENGTH_SHORT).show();
			return;
		}
		// The selection goes to the bridge directly; the result intent carries only the source
		// extra.
		FacebookBridge.getInstance().setFriendList(selection);
		setResult(RESULT_OK, resultIntent());
		finish();
	}

	private Intent resultIntent() {
		return new Intent().putExtra(PluginConstants.META_SOURCE_KEY, "FriendPickerActivity");
	}
}
