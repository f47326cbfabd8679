/*
 * Checks and starts one request for extra permissions on the active session, with the outcome
 * arriving through owner.statusCallback. Three guards run in order, and each reports through
 * onPermissionsError and stops: not logged in, a null or empty list, then another request already
 * open. When all pass, pendingPermissions and permissionsRequestPending are set on the owner
 * before the SDK call, so the callback finds which list was asked for.
 */
package com.evvivan.u3d.plugins.facebook;

import java.util.List;

import com.facebook.Session;

/**
 * Asks the open session for more permissions: through a publish request when any of them is a
 * publish permission (as the SDK counts them), else through a read request. SessionStateListener
 * reports the outcome; a request that cannot start is reported at once through
 * onPermissionsError.
 */
class PermissionsRequestRunnable implements Runnable {
	final FacebookSns owner;
	final List<String> permissions;

	PermissionsRequestRunnable(FacebookSns owner, List<String> permissions) {
		this.owner = owner;
		this.permissions = permissions;
	}

	@Override
	public void run() {
		// The do-while(false) lets each guard leave with break instead of nesting the later steps.
		do {
			if (!owner.isLoggedIn()) {
				FacebookBridge.getInstance().onPermissionsError(permissions, PluginConstants.ERROR_USER_NOT_LOGGED_IN);
				break;
			}
			if (permissions == null || permissions.isEmpty()) {
				FacebookBridge.getInstance().onPermissionsError(permissions, PluginConstants.ERROR_INVALID_PERMISSIONS);
				break;
			}
			// An open publish request blocks this one too, so at most one permission request is
			// out at a time.
			if (owner.permissionsRequestPending || owner.publishPermissionsPending) {
				FacebookBridge.getInstance().onPermissionsError(permissions, PluginConstants.ERROR_OPERATION_IN_PROGRESS);
				break;
			}

			boolean publish = false;
			// A single publish permission in a mixed list sends the whole list through the publish
			// request.
			for (String permission : permissions) {
				if (Session.isPublishPermission(permission)) {
					publish = true;
				}
			}

			owner.pendingPermissions = permissions;
			owner.permissionsRequestPending = true;
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(owner.activity, permissions)
					.setCallback(owner.statusCallback)
					.setRequestCode(PluginConstants.REQUEST_CODE);
			if (publish) {
				Session.getActiveSession().requestNewPublishPermissions(request);
			} else {
				Session.getActiveSession().requestNewReadPermissions(request);
			}
		} while (false);
	}
}
