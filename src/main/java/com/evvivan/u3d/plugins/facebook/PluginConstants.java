package com.evvivan.u3d.plugins.facebook;

import java.util.Arrays;
import java.util.List;

/**
 * Shared constants: error code tokens passed to the bridge's error callbacks, meta-data key names,
 * a request code, the publish permission list, timeouts, length limits, page size and the default
 * invite dialog text.
 */
class PluginConstants {
	static final String MANIFEST_ERROR_MESSAGE = "Required permissions or activities are not registered in AndroidManifest.xml.";
	
	/**
	 * GraphRequestCallback also uses this text as the error for an empty Graph response.
	 */
	static final String ENVIRONMENT_NOT_INITIALIZED = "Environment has not yet been initialized.";
	
	/**
	 * Error codes are fixed upper-case tokens rather than readable sentences, so receivers can
	 * compare them exactly.
	 */
	static final String ERROR_USER_NOT_LOGGED_IN = "USER_NOT_LOGGED_IN";
	static final String ERROR_UNKNOWN = "UNKNOWN_ERROR";
	static final String ERROR_UNEXPECTED_RESPONSE = "UNEXPECTED_RESPONSE";
	static final String ERROR_INVALID_RESPONSE = "INVALID_RESPONSE";
	static final String ERROR_INVALID_USER_ID = "INVALID_USER_ID";
	static final String ERROR_INVALID_APP_ID = "INVALID_APP_ID";
	static final String ERROR_INVALID_PHOTO_ID = "INVALID_PHOTO_ID";
	static final String ERROR_USER_INFO_NOT_FETCHED = "USER_INFO_NOT_FETCHED";
	static final String ERROR_FRIEND_INFO_NOT_FETCHED = "FRIEND_INFO_NOT_FETCHED";
	static final String ERROR_IMAGE_FROM_DATA_FAILED = "FAILED_TO_CREATE_IMG_FROM_DATA";
	static final String ERROR_SCREEN_CAPTURE_FAILED = "FAILED_TO_CAPTURE_SCREEN";
	static final String ERROR_SESSION_OPEN_FAILED = "FAILED_TO_OPEN_SESSION";
	static final String ERROR_SESSION_INVALIDATED = "SESSION_HAS_BEEN_INVALIDATED";
	static final String ERROR_NETWORK = "NETWORK_ERROR";
	static final String ERROR_NO_CONNECTIVITY = "NO_NETWORK_CONNECTIVITY";
	static final String ERROR_DIALOG_CANCELLED = "DIALOG_CANCELLED_BY_USER";
	static final String ERROR_INVALID_PERMISSIONS = "INVALID_PERMISSIONS";
	static final String ERROR_OPERATION_IN_PROGRESS = "ANOTHER_OPERATON_IN_PROGRESS";
	
	static final String META_SOURCE_KEY = "com.evvivan.facebook.source";
	static final String META_LEADERBOARD_LIMIT_KEY = "com.evvivan.facebook.leaderboard.limit";
	static final String META_LEADERBOARD_TITLE_KEY = "com.evvivan.facebook.leaderboard.title";

	static final int REQUEST_CODE = 19765;
	
	/**
	 * Arrays.asList returns a fixed-size list: set works, but add and remove throw.
	 */
	static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
	static final String TRUE_VALUE = "true";
	/**
	 * The result tasks compare the status part of a reply to this string, ignoring letter case.
	 */
	static final String TRUE_TEXT = TRUE_VALUE;
	
	/**
	 * These three are not final, so they can be changed at run time; RETRY_SECONDS is the number
	 * shown in retry messages.
	 */
	static int REQUEST_TIMEOUT_MS = 10000;
	static int SESSION_TIMEOUT_MS = 10000;
	static int RETRY_SECONDS = 10;
	
	static final int MAX_TITLE_LENGTH = 190;
	static final int MAX_MESSAGE_LENGTH = 200;
	
	static final int PAGE_SIZE = 50;
	
	static final String DEFAULT_DIALOG_TITLE = "Invite Friends";
	static final String DEFAULT_DIALOG_MESSAGE = "Come check out the great App I'm using!";
	static final String DEFAULT_DIALOG_BUTTON = "Send Request";
	/**
	 * Starting value for message strings that are filled in later, as in GraphRequestCallback and
	 * the retry callbacks.
	 */
	static final String EMPTY_STRING = "";
}
