/*
 * Sends one asynchronous Graph request to the path to + "/scores" and builds the bridge's list in
 * the callback. A failure goes to owner.ignoreError, and then no list is sent.
 */
package com.evvivan.u3d.plugins.facebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Fetches the scores of a friend and reports them through onScoresLoaded, one
 * "id|||name|||score" entry per score.
 */
class FriendScoreRunnable implements Runnable {
	final FacebookSns owner;
	final String to;
	
	FriendScoreRunnable(FacebookSns owner, String to) {
		this.owner = owner;
		this.to = to;
	}

	@Override
	public void run() {
		Request.newGraphPathRequest(Session.getActiveSession(), to + "/scores", new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					owner.ignoreError(response.getError().getException());
					return;
				}
				List<String> scores = new ArrayList<String>();
				// A response without a data array yields an empty list, which is still sent.
				JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject entry = data.optJSONObject(i);
					JSONObject user = entry.optJSONObject("user");
					// For example, an entry with user id 42 and score 300 gives 42, the separator,
					// the name, the separator, then 300. A missing score becomes 0 through optInt.
					scores.add(user.optString("id") + FacebookBridge.FIELD_SEPARATOR
							+ user.optString("name") + FacebookBridge.FIELD_SEPARATOR + entry.optInt("score"));
				}
				FacebookBridge.getInstance().onScoresLoaded(scores);
			}
		}).executeAsync();
	}
}
