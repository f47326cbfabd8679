/*
 * Success stores the parsed score as the owner's userScore and calls onScoreCleared. A JSON error
 * with code 200 queues the score on the bridge and starts a login so it can be retried. Any other
 * status goes to onScoreError as it stands. A null reply is reported as NETWORK_ERROR, and a reply
 * without the separator is reported as UNEXPECTED_RESPONSE.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Runs submitScore in the background and parses a "status|||score" reply.
 */
class ScoreFetchTask extends AsyncTask<Integer, Void, String> {
	final FacebookSns owner;
	
	ScoreFetchTask(FacebookSns owner){
		super();
		this.owner = owner;
	}
	
	protected String fetchInBackground(Integer... params) {
		return owner.submitScore(params[0]);
	}

	protected void handleFetchResult(String result) {
		super.onPostExecute(result);
		String apiErr = null;
		int score = 0;
		if (result != null) {
			String[] parts = result.split("\\|\\|\\|");
			if (parts != null && parts.length > 1) {
				apiErr = parts[0].trim();
				// A non-numeric score leaves score at 0, but the status is still acted on:
				// "true|||abc" sets userScore to 0.
				try { score = Integer.parseInt(parts[1]); }
				catch (Exception e) { e.printStackTrace(); }
					
					if (apiErr.equalsIgnoreCase(PluginConstants.TRUE_TEXT)) {
						owner.userScore = score;
						FacebookBridge.getInstance().onScoreCleared();
					}
					else {
						JSONObject jsonResult;
						try {
							jsonResult = new JSONObject(apiErr);
							
							if (jsonResult != null && jsonResult.has("error")) {
								JSONObject errorJson = jsonResult.getJSONObject("error");
								if (errorJson != null && errorJson.getInt("code") == 200) {
									//retry after login
									owner.sessionOpenPending = false;
									FacebookBridge.getInstance().setPendingScore(new Integer(score));
									owner.login();
									return;
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}

						FacebookBridge.getInstance().onScoreError(apiErr);
					}
			}
			else {
				FacebookBridge.getInstance().onScoreError(PluginConstants.ERROR_UNEXPECTED_RESPONSE);
			}
		}
		else {
			FacebookBridge.getInstance().onScoreError(PluginConstants.ERROR_NETWORK);
		}
		
		// Every path except the login retry ends by dropping the owner's pending score.
		if (owner.pendingScore != null) owner.pendingScore = null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleFetchResult(result);
	}

	@Override
	protected String doInBackground(Integer... params) {
		return fetchInBackground(params);
	}
}
