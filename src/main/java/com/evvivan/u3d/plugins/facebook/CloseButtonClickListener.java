/*
 * Click handler that ends the leaderboard activity with a RESULT_OK result.
 */
package com.evvivan.u3d.plugins.facebook;

import android.app.Activity;
import android.view.View;

class CloseButtonClickListener implements View.OnClickListener {
	final LeaderboardActivity activity;
	
	CloseButtonClickListener(LeaderboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The result has to be set before finish() for the launching activity to receive it.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
