/*
 * Turns a completed Graph API response into exactly one bridge callback tagged with the request
 * name. A response error becomes its exception message; otherwise the response's JSON object or
 * JSON array is sent as text, and an empty body is reported as an error.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Request;
import com.facebook.Response;

class GraphRequestCallback implements Request.Callback {
	final GraphRequestRunnable requester;
	private final String requestName;

	GraphRequestCallback(GraphRequestRunnable requester, String requestName) {
		this.requester = requester;
		this.requestName = requestName;
	}

	@Override
	public void onCompleted(Response response) {
		if (response.getError() != null) {
			requester.plugin.onRequestError(requestName, response.getError().getException().getMessage());
		}
		else {
			String jsonString = PluginConstants.EMPTY_STRING;
			try {
				// An object result takes precedence over a list; if neither is present or
				// serialising throws, jsonString stays empty.
				if (response.getGraphObject() != null) jsonString = response.getGraphObject().getInnerJSONObject().toString();
				else if (response.getGraphObjectList() != null) jsonString = response.getGraphObjectList().getInnerJSONArray().toString();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Empty output is reported through onRequestError with the ENVIRONMENT_NOT_INITIALIZED
			// text rather than as an empty result.
			if (jsonString == null || jsonString.length() <= 0) {
				jsonString = PluginConstants.ENVIRONMENT_NOT_INITIALIZED;
				requester.plugin.onRequestError(requestName, jsonString);
			}
			else {
				requester.plugin.onRequestResult(requestName, jsonString);
			}
		}
	}
}
