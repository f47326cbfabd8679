/*
 * Mutable holder for share dialog fields (title, message, action label, link, image URL), all
 * starting as null, bound to one bridge instance.
 */
package com.evvivan.u3d.plugins.facebook;

class ShareDialogParams {
	final FacebookBridge plugin;
	public String title;
	public String message;
	public String actionLabel;
	public String link;
	public String imageUrl;
	
	ShareDialogParams(FacebookBridge plugin) {
		this.plugin = plugin;
		title = null;
		message = null;
		actionLabel = null;
		link = null;
		imageUrl = null;
	}
}
