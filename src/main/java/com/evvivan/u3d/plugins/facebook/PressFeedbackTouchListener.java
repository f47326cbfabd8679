/*
 * Gives press feedback by dimming a target view to half opacity on touch down and restoring full
 * opacity when the touch is lifted, cancelled or moves outside.
 */
package com.evvivan.u3d.plugins.facebook;

import android.view.MotionEvent;
import android.view.View;

class PressFeedbackTouchListener implements View.OnTouchListener {
	final LeaderboardActivity activity;
	private final View targetView;
	
	PressFeedbackTouchListener(LeaderboardActivity activity, View targetView) {
		this.activity = activity;
		this.targetView = targetView;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				targetView.setAlpha(0.5f);
				targetView.invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				targetView.setAlpha(1.0f);
				targetView.invalidate();
				break;
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
	}

}
