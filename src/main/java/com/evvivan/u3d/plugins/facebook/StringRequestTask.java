/*
 * Runs the owner's submitAchievement on a background thread and handles its status|||url reply on
 * the UI thread. A "true" status, in any letter case, calls onAchievementPosted. A JSON error with
 * code 200 stores the URL on the bridge and calls login() for a retry. Any other status is sent to
 * onAchievementError as it stands.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class StringRequestTask extends AsyncTask<String, Void, String> {
	final FacebookSns owner;
	
	StringRequestTask(FacebookSns owner){
		super();
		this.owner = owner;
	}
	
	protected String fetchRemote(String... params) {
		return owner.submitAchievement(params[0]);
	}

	protected void handleResponse(String result) {
		super.onPostExecute(result);
		String apiErr = null, url = null;
		if (result != null) {
			String[] parts = result.split("\\|\\|\\|");
			// A reply with no ||| separator is a single part and is reported as
			// UNEXPECTED_RESPONSE.
			if (parts != null && parts.length > 1) {
				apiErr = parts[0].trim();
				url = parts[1];
				if (apiErr.equalsIgnoreCase(PluginConstants.TRUE_TEXT)) {
					FacebookBridge.getInstance().onAchievementPosted();
				}
				else {
					JSONObject jsonResult;
					try {
						jsonResult = new JSONObject(apiErr);
						
						if (jsonResult != null && jsonResult.has("error")) {
							JSONObject errorJson = jsonResult.getJSONObject("error");
							// A missing or non-numeric code throws inside the try, and the flow
							// falls through to the plain error report.
							if (errorJson != null && errorJson.getInt("code") == 200) {
								//retry after login
								owner.sessionOpenPending = false;
								FacebookBridge.getInstance().setPendingImageUrl(url);
								owner.login();
								// The early return keeps pendingAchievement set for the retry
								// after login.
								return;
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					FacebookBridge.getInstance().onAchievementError(apiErr);
				}
			}
			else {
				FacebookBridge.getInstance().onAchievementError(PluginConstants.ERROR_UNEXPECTED_RESPONSE);
			}
		}
		else {
			// A null background result is reported as UNKNOWN_ERROR.
			FacebookBridge.getInstance().onAchievementError(PluginConstants.ERROR_UNKNOWN);
		}
		
		if (owner.pendingAchievement != null) owner.pendingAchievement = null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleResponse(result);
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchRemote(params);
	}
}
