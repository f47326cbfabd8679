/*
 * Builds the screen once in onCreate from the bridge's stored entries, inflating one row per
 * entry. Pictures load asynchronously, so rows appear before their images. The close button gets
 * both a click listener and a press-feedback touch listener.
 */
package com.evvivan.u3d.plugins.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The leaderboard screen: the title, then a row per installed friend in rank order with the
 * rank, picture, name and score, and a close button that ends the screen with RESULT_OK.
 * Extras: FacebookBridge.MAX_PLAYERS_KEY (the row limit, none when 0 or less) and
 * FacebookBridge.LB_TITLE_KEY (the title, the default one when null).
 */
public class LeaderboardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leaderboard);
		
		Intent intent = getIntent();
		int maxPlayers = intent.getIntExtra(FacebookBridge.MAX_PLAYERS_KEY, 0);
		String title = intent.getStringExtra(FacebookBridge.LB_TITLE_KEY);
		// A null title leaves the layout's default text in place.
		if (title != null) {
			((TextView) findViewById(R.id.leaderboard_title)).setText(title);
		}
		
		ViewGroup rows = (ViewGroup) findViewById(R.id.leaderboard_rows);
		// A null list shows no rows. maxPlayers is passed through, so 0 or less means no row
		// limit.
		ArrayList<FriendInfo> entries = FacebookBridge.getInstance().loadLeaderboardEntries(false, maxPlayers);
		if (entries != null) {
			for (FriendInfo info : entries) {
				// Inflated with attachToRoot false, so the row takes layout params from the
				// container but is only added by the explicit addView below.
				View row = getLayoutInflater().inflate(R.layout.leaderboard_row, rows, false);
				((TextView) row.findViewById(R.id.leaderboard_rank)).setText(String.valueOf(info.index));
				((TextView) row.findViewById(R.id.leaderboard_name)).setText(info.name);
				((TextView) row.findViewById(R.id.leaderboard_score)).setText(String.valueOf(info.score));
				if (info.picturePath != null && info.picturePath.length() > 0) {
					// The picture is shown once it has loaded; the placeholder stays until then.
					new ImageLoadTask((ImageView) row.findViewById(R.id.leaderboard_picture), true)
							.execute(info.picturePath);
				}
				rows.addView(row);
			}
		}
		
		View close = findViewById(R.id.leaderboard_close);
		close.setOnClickListener(new CloseButtonClickListener(this));
		close.setOnTouchListener(new PressFeedbackTouchListener(this, close));
	}
}
