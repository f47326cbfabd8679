/*
 * Runs the owner's submitAchievementUrl on a background thread and interprets its status|||url
 * reply on the UI thread. A status of "true", in any letter case, reports success. A JSON error
 * with code 200 stores the URL on the bridge and starts a login so the post can be retried. Any
 * other status is passed to onAchievementError as it stands.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class JsonRequestTask extends AsyncTask<String, Void, String> {

	final FacebookSns owner;
	
	JsonRequestTask(FacebookSns owner){
		super();
		this.owner = owner;
	}
	
	protected String fetchRemote(String... params) {
		return owner.submitAchievementUrl(params[0]);
	}

	protected void handleResponse(String result) {
		super.onPostExecute(result);
		String apiErr = null, url = null;
		if (result != null) {
			String[] parts = result.split("\\|\\|\\|");
			// A reply without the ||| separator splits into one part and is reported as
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
							// getInt throws when code is missing or not numeric; the catch then
							// falls through to the plain error report below.
							if (errorJson != null && errorJson.getInt("code") == 200) {
								//retry after login
								owner.sessionOpenPending = false;
								FacebookBridge.getInstance().setPendingImageUrl(url);
								owner.login();
								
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
			// A null reply from the background step is reported as UNKNOWN_ERROR.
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
