/*
 * Either posts the story now or parks it. Without permissions, every argument is copied into a
 * RequestCallback stored as owner.pendingStory, and a session open is started to ask for the
 * permissions. With permissions, the object and the action are built by the SDK factories and
 * posted asynchronously. The completion clears pendingStory on success and error alike.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

/**
 * Publishes an Open Graph action ("me/" + actionType) whose property actionPropertyKey holds an
 * object of type postGraphType, titled objectPropertyKey, described by objectPropertyValue, with
 * the image url. A non-empty graphObjectAction is the URL of an existing object, which is then
 * referred to instead of created. Without publish permissions the story is kept as the owner's
 * pending story and the permissions are asked for first. The new action id goes to
 * onOpenGraphResult, an error to onShareError.
 */
class OpenGraphStoryRunnable implements Runnable {
	final FacebookSns owner;
	private final String url;
	private final String postGraphType;
	private final String graphObjectAction;
	private final String objectPropertyKey;
	private final String objectPropertyValue;
	private final String actionType;
	private final String actionPropertyKey;
	
	OpenGraphStoryRunnable(FacebookSns owner, String url, String postGraphType, String graphObjectAction,
			String objectPropertyKey, String objectPropertyValue, String actionType, String actionPropertyKey) {
		this.owner = owner;
		this.url = url;
		this.postGraphType = postGraphType;
		this.graphObjectAction = graphObjectAction;
		this.objectPropertyKey = objectPropertyKey;
		this.objectPropertyValue = objectPropertyValue;
		this.actionType = actionType;
		this.actionPropertyKey = actionPropertyKey;
	}

	@Override
	public void run() {
		Session session = Session.getActiveSession();
		if (!owner.hasAllPermissions(session)) {
			RequestCallback story = new RequestCallback();
			story.url = url;
			story.postGraphType = postGraphType;
			story.graphObjectAction = graphObjectAction;
			story.objectPropertyKey = objectPropertyKey;
			story.objectPropertyValue = objectPropertyValue;
			story.actionType = actionType;
			story.actionPropertyKey = actionPropertyKey;
			owner.pendingStory = story;
			// Returns at once; this run posts nothing, and a later step must pick up pendingStory.
			owner.beginSessionOpen(session);
			return;
		}
		// An empty url or graphObjectAction becomes null, so the factory leaves it out. Neither
		// may be null here, since length() is called on both.
		OpenGraphObject object = OpenGraphObject.Factory.createForPost(OpenGraphObject.class, postGraphType,
				objectPropertyKey, url.length() > 0 ? url : null,
				graphObjectAction.length() > 0 ? graphObjectAction : null, objectPropertyValue);
		OpenGraphAction action = OpenGraphAction.Factory.createForPost(actionType);
		// The object is nested under actionPropertyKey. For example, a key "game" would hold the
		// created object of type postGraphType.
		action.setProperty(actionPropertyKey, object);
		Request.newPostOpenGraphActionRequest(session, action, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// Cleared whether the post failed or succeeded.
				owner.pendingStory = null;
				// On success the new action id is read from the response's id property and sent
				// with the fixed arguments 1, 0 and an empty string.
				if (response.getError() != null) {
					FacebookBridge.getInstance().onShareError(response.getError().getException().getMessage());
				}
				else FacebookBridge.getInstance().onOpenGraphResult(actionType,
						(String) response.getGraphObject().getProperty("id"), 1, 0, "");
			}
		}).executeAsync();
	}

}
