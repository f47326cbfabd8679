/*
 * Mutable holder of package-private fields that PostRunnable fills before the story is posted or
 * parked.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Plain holder for the params of an Open Graph story. All of them start null.
 */
class RequestCallback {
	String url = null;
	String postGraphType = null;
	String graphObjectAction = null;
	String objectPropertyKey = null;
	String objectPropertyValue = null;
	String actionType = null;
	String actionPropertyKey = null;
}
