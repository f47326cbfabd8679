/*
 * Runs the owner's submitScoreToServer on a background thread and handles its status|||score reply
 * on the UI thread. A "true" status, in any letter case, stores the score as the owner's userScore
 * and calls onScoreCleared. A JSON error with code 200 queues the score on the bridge and starts a
 * login. Other statuses go to onScoreError; a null reply is reported as NETWORK_ERROR, and a reply
 * without the separator as UNEXPECTED_RESPONSE.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class ScoreSubmitTask extends AsyncTask<Integer, Void, String> {

	final FacebookSns owner;
	
	ScoreSubmitTask(FacebookSns owner){
		super();
		this.owner = owner;
	}
	
	protected String submitInBackground(Integer... params) {
		return owner.submitScoreToServer(params[0]);
	}

	protected void handleSubmitResult(String result) {
		super.onPostExecute(result);
		String apiErr = null;
		int score = 0;
		if (result != null) {
			String[] parts = result.split("\\|\\|\\|");
			if (parts != null && parts.length > 1) {
				apiErr = parts[0].trim();
				// An unparseable score is only logged, so score stays 0; "true|||x" still counts
				// as success and stores 0.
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
		
		// Reached on every path except the login retry.
		if (owner.pendingScore != null) owner.pendingScore = null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleSubmitResult(result);
	}

	@Override
	protected String doInBackground(Integer... params) {
		return submitInBackground(params);
	}
}
