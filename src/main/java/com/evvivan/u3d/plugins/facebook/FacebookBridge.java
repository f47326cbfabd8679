/*
 * Connects Unity scripts to a FacebookSns session on Android, in both directions. Public methods
 * called from Unity check that the plugin is available and that init has created a session. They
 * then post a Runnable to the activity's UI thread or call the session directly. Package-private
 * callbacks turn each result into a string, joining fields with FIELD_SEPARATOR, and deliver it
 * through UnitySendMessage to the object named by SNS_AGENT_NAME. One lazily created instance
 * holds the shared state: the session, and the pending fields that keep work started before login
 * until a callback replays or clears it.
 */
package com.evvivan.u3d.plugins.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphLocation;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookBridge {
	
	/**
	 * Each value is the method name that sendUnityMessage passes to UnitySendMessage, so it must
	 * match a method on the receiving Unity object exactly; changing a value breaks delivery of
	 * that callback.
	 */
	private static final String MSG_SESSION_OPENED = "a";
	private static final String MSG_ERROR = "b";
	private static final String MSG_CANCELLED = "c";
	private static final String MSG_SCORE_CLEARED = "d";
	private static final String MSG_SCORE_ERROR = "e";
	private static final String MSG_ACHIEVEMENT_POSTED = "f";
	private static final String MSG_ACHIEVEMENT_ERROR = "g";
	private static final String MSG_SCREENSHOT_CLEARED = "h";
	private static final String MSG_SCREENSHOT_ERROR = "i";
	private static final String MSG_FEED_CLEARED = "j";
	private static final String MSG_FEED_ERROR = "k";
	private static final String MSG_SCORES_FETCHED = "l";
	private static final String MSG_USER_LOADED = "m";
	private static final String MSG_LOGIN_ERROR = "n";
	private static final String MSG_SCORES_FETCH_ERROR = "o";
	private static final String MSG_FRIENDS_FETCHED = "p";
	private static final String MSG_FRIENDS_FETCH_ERROR = "q";
	private static final String MSG_REQUEST_RESULT = "r";
	private static final String MSG_REQUEST_ERROR = "s";
	private static final String MSG_PHOTO_SENT = "t";
	private static final String MSG_PHOTO_SEND_ERROR = "u";
	private static final String MSG_INVITE_SENT = "v";
	private static final String MSG_INVITE_ERROR = "w";
	private static final String MSG_STATUS_POSTED = "x";
	private static final String MSG_JSON_ERROR = "y";
	private static final String MSG_APP_REQUEST_SENT = "z";
	private static final String MSG_APP_REQUEST_ERROR = "a1";
	private static final String MSG_FEED_RESULT = "b1";
	private static final String MSG_FEED_RESULT_ERROR = "c1";
	private static final String MSG_FEED_LINK = "d1";
	private static final String MSG_INVITE_RESULT = "e1";
	private static final String MSG_PERMISSIONS_GRANTED = "f1";
	private static final String MSG_FRIENDS_LOADED = "g1";
	private static final String MSG_FRIEND_LIST_LOADED = "h1";
	private static final String MSG_PHOTO_TAGGED = "i1";
	private static final String MSG_OPEN_GRAPH_RESULT = "j1";
	private static final String MSG_SCORES_LOADED = "k1";
	private static final String MSG_PERMISSIONS_ERROR = "l1";
	private static final String MSG_PHOTO_UPLOADED = "m1";
	private static final String MSG_PROFILE_LOADED = "n1";
	private static final String MSG_STATUS_ERROR = "o1";
	private static final String MSG_SHARE_ERROR = "p1";
	private static final String MSG_Q1 = "q1";
	private static final String MSG_R1 = "r1";
	private static final String MSG_S1 = "s1";
	private static final String MSG_T1 = "t1";
	private static final String MSG_U1 = "u1";
	private static final String MSG_V1 = "v1";
	private static final String MSG_ACHIEVEMENTS_FETCHED = "w1";
	private static final String MSG_ACHIEVEMENTS_FETCH_ERROR = "x1";
	private static final String MSG_FRIEND_REQUEST_RESULT = "y1";
	private static final String MSG_FRIEND_REQUEST_ERROR = "z1";
	
	static final String MAX_PLAYERS_KEY = "LB_MAX_PLAYERS";
	static final String LB_TITLE_KEY = "LB_TITLE";
	
	static final int MAX_FRIENDS_COUNT = 50;
	
	/**
	 * Joins the fields of every multi-field message sent to Unity. FIELD_SEPARATOR_PATTERN is the
	 * same text escaped for String.split, because an unescaped | is regex alternation and would
	 * split on every empty match.
	 */
	static final String FIELD_SEPARATOR = "|||";
	static final String RECORD_SEPARATOR = "^^^\n";
	static final String FIELD_SEPARATOR_PATTERN = "\\|\\|\\|";
	
	/**
	 * Name of the Unity GameObject that receives every message; it must exist in the running
	 * scene.
	 */
	private static final String SNS_AGENT_NAME = "FacebookSNSAgent";
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static FacebookBridge instance = null;
	/**
	 * Captured once, when the instance is built, so it is the activity that was current at that
	 * moment.
	 */
	Activity activity = UnityPlayer.currentActivity;
	/**
	 * Cleared by the constructor when the manifest checks fail. Entry points that check it report
	 * an error or return before touching the session.
	 */
	private boolean available = true; 
	/**
	 * Stays null, and session stays null, when init rejects a null or blank app ID.
	 */
	String appId = null;
	private String appSecret = null;
	/**
	 * Created only by a successful init. Most entry points treat null as not yet initialized,
	 * either reporting "Environment has not yet been initialized." or returning silently.
	 */
	FacebookSns session = null;
	/**
	 * Filled by init and handed to the FacebookSns constructor. Each call to init appends to this
	 * same list.
	 */
	private ArrayList<String> permissions = new ArrayList<String>();
	
	/**
	 * Set through setPendingScore and checked against the user's best score in onScoresFetched.
	 * onScoreCleared and onScoreError reset it.
	 */
	Integer pendingScore = null;
	
	/**
	 * Set through setPendingImageUrl and posted by onUserLoaded. onAchievementPosted and
	 * onAchievementError reset it.
	 */
	String pendingImageUrl = null;
	/**
	 * Set through setPendingImage; onScreenshotCleared and onScreenshotError reset both this and
	 * pendingImageName.
	 */
	byte[] pendingImageData = null;
	String pendingImageName = null;
	
	/**
	 * Set through setPendingPhoto; onPhotoSent and onPhotoSendError reset both this and
	 * pendingPhotoName.
	 */
	byte[] pendingPhotoData = null;
	String pendingPhotoName = null;
	
	RequestCallback pendingCallback = null;
	/**
	 * An invite stored by sendRequest while the user is logged out, replayed by onFriendsFetched,
	 * and cleared only by onInviteSent or onInviteError.
	 */
	private String pendingInviteTo = null;
	private String pendingInviteTitle = null;
	private String pendingInviteMessage = null;
	private boolean pendingInviteFrictionless = false;
	
	/**
	 * The app request counterpart of the pendingInvite fields, stored by sendAppRequest and
	 * cleared only by onAppRequestSent or onAppRequestError.
	 */
	private String pendingAppRequestTo = null;
	private String pendingAppRequestTitle = null;
	private String pendingAppRequestMessage = null;
	private String pendingAppRequestData = null;
	private boolean pendingAppRequestFrictionless = false;
	
	/**
	 * Holds a status message from postStatus or setPendingMessage while login is in progress.
	 */
	String pendingMessage = null;
	
	/**
	 * Boxed so that null means no picker request is stored; showFriendPicker fills all three only
	 * when the user is logged out.
	 */
	Boolean pendingPickerMulti = null;
	Integer pendingPickerMin = null;
	Integer pendingPickerMax = null;
	
	/**
	 * When set, onUserLoaded calls session.showFriendPicker after sending the profile.
	 */
	private boolean requireEmail = false;
	private boolean requireEmailPermission = false;
	private boolean requireBirthdayPermission = false;
	private boolean requireLocationPermission = false;
	private boolean requireLikesPermission = false;
	
	/**
	 * Selects the comparison in onScoresFetched: true means a bigger score is better, false means
	 * a smaller one is.
	 */
	boolean higherScoreWins = false;
	
	/**
	 * Passed to the FacebookSns constructor; this class reads it nowhere else.
	 */
	private boolean allowPublish = false;
	
	/**
	 * List<GraphUser>
	 */
	private List<GraphUser> friendList = null;
	
	/**
	 * Set by setPendingFeed, which ignores null. Only onFeedCleared and onFeedError reset it.
	 */
	ShareDialogParams pendingFeed = null;
	boolean pendingFlag = false;
	
	/**
	 * Runs both manifest checks even when the first fails, so both problems get logged. Either
	 * failure leaves available false for the life of the instance.
	 */
	private FacebookBridge() {
		do {
			if( !PluginChecks.requirePermission(
					"android.permission.INTERNET", true,
					"facebook won't work") ) {
				available = false;
			}
			
			if( !PluginChecks.requireClass("com.facebook.LoginActivity", true, 
					"facebook won't work") ) {
				available = false;
			}
			
			if(!available) break;
			
		} while(false);
		
	}
	
	/**
	 * No locking here, so the first call decides which instance every later caller shares.
	 */
	public static FacebookBridge getInstance() {
		if(instance == null) {
			instance = new FacebookBridge();
		}
		return instance;
	}
	
	/**
	 * Must succeed before most other entry points do anything. A null or blank appId logs an error
	 * and returns with session still null. The secret is trimmed but may stay null. The
	 * InitRunnable is posted to the UI thread only after the session object exists.
	 */
	public void init(String appId, String appSecret, boolean loginOnInit, boolean sessionRestore, 
			boolean requireEmailPermission, boolean requireBirthdayPermission, boolean requireLocationPermission,
			boolean requireLikesPermission, boolean requireEmail, boolean higherScoreWins,
			boolean allowPublish, String scoreUrl, String achievementUrl) {
		do {
			if(!available) break;
			
			// The ID is trimmed before the blank check, so "  " counts as missing, while " 123 "
			// is kept as "123".
			this.appId = appId;
			if(this.appId == null) {
				PluginChecks.logError("Facebook Error: Missing App ID.");
				break;
			} else {
				this.appId = this.appId.trim();
				if(this.appId.equals("")) {
					PluginChecks.logError("Facebook Error: Missing App ID.");
					break;
				}
			}
			
			this.appSecret = appSecret;
			if(this.appSecret != null) {
				this.appSecret = this.appSecret.trim();
			}
			
			// publish permission is not requested at login
			boolean requestPublish = false;
			
			//get permission settings
			this.requireEmail = requireEmail;
			this.requireEmailPermission = requireEmailPermission;
			this.requireBirthdayPermission = requireBirthdayPermission;
			this.requireLocationPermission = requireLocationPermission;
			this.requireLikesPermission = requireLikesPermission;
			this.higherScoreWins = higherScoreWins;
			this.allowPublish = allowPublish;
			
			//set permissions
			if(requestPublish) {
				permissions.add("publish_actions");
			}
			if(requireEmailPermission) {
				permissions.add("email"); 
			}
			if(requireBirthdayPermission) {
				permissions.add("user_birthday"); 
			}
			if(requireLocationPermission) {
				permissions.add("user_location"); 
			}
			if(requireLikesPermission) {
				permissions.add("user_likes"); 
			}
			//always requested
			permissions.add("user_friends"); 
			
			// Receives the shared permissions list itself, so the session sees what was added
			// above, including entries left by an earlier init call.
			session = new FacebookSns(this.appId, this.appSecret, loginOnInit, sessionRestore,
					requestPublish, this.allowPublish, permissions, scoreUrl, achievementUrl);
			
			// Handing the work to the UI thread lets Unity call init from its own thread.
			activity.runOnUiThread(new InitRunnable(
					FacebookBridge.this));
			
		} while(false);
	}
	
	/**
	 * Both failures are reported to Unity through onError; otherwise LoginRunnable does the work
	 * on the UI thread.
	 */
	public void login() {
		do {
			if(!available) {
				onError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			if(session == null) {
				onError("Environment has not yet been initialized.");
				break;
			}
			activity.runOnUiThread(new LoginRunnable(FacebookBridge.this) );
		} while(false);
	}
	
	/**
	 * Posts a LogoutRunnable without checking available or session.
	 */
	public void startSession() {
		activity.runOnUiThread(new LogoutRunnable(FacebookBridge.this) );
	}
	
	/**
	 * Failures go through onScoreError, which also clears pendingScore; the actual work runs in
	 * SubmitScoreRunnable with the given score.
	 */
	public void loadLeaderboard(int score) {
		do {
			if(!available) {
				onScoreError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onScoreError("Environment has not yet been initialized.");
				break;
			}
			
			activity.runOnUiThread(new SubmitScoreRunnable(
					FacebookBridge.this, score ));
			
		} while(false);
	}
	
	/**
	 * Failures go through onAchievementError, which also clears pendingImageUrl; MessageRunnable
	 * receives the URL unchanged, even when it is null.
	 */
	public void submitScore(String achievementUrl) {
		do {
			if(!available) {
				onAchievementError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onAchievementError("Environment has not yet been initialized.");
				break;
			}
			
			activity.runOnUiThread(new MessageRunnable(
					FacebookBridge.this, achievementUrl ));
			
		} while(false);
	}
	
	/**
	 * Null or empty data is rejected before anything is posted. Every error path here also clears
	 * any stored screenshot data and message.
	 */
	public void postScreenshot(byte[] data, String message) {
		do {
			if(!available) {
				onScreenshotError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onScreenshotError("Environment has not yet been initialized.");
				break;
			}
			
			if(data == null) {
				onScreenshotError("Failed to capture screen.");
				break;
			}
			
			if(data.length == 0) {
				onScreenshotError("Failed to capture screen.");
				break;
			}
			
			// The array is passed as is, so later changes by the caller are seen by the runnable.
			activity.runOnUiThread(new ScreenshotRunnable(
					FacebookBridge.this, data, message));
			
		} while(false);
	}
	
	/**
	 * Failures go through onFeedError, which also clears pendingFeed.
	 */
	public void postFeed(String title, String message, String actionLabel, String link, String imageSrc) {
		do {
			if(!available) {
				onFeedError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onFeedError("Environment has not yet been initialized.");
				break;
			}
			
			// Every field is trimmed and a null stays null, so " Play now " becomes "Play now" and
			// a missing image leaves imageUrl null.
			ShareDialogParams p = new ShareDialogParams(FacebookBridge.this);
			
			p.title = title != null ? title.trim() : null;
			p.message = message != null ? message.trim() : null;
			p.actionLabel = actionLabel != null ? actionLabel.trim() : null;
			p.link = link != null ? link.trim() : null;
			p.imageUrl = imageSrc != null ? imageSrc.trim() : null;
			
			activity.runOnUiThread(new FeedRunnable(
					FacebookBridge.this, p));
			
		} while(false);
	}
	
	/**
	 * Failures are reported through onScoresFetchError; the login check itself runs in
	 * CheckLoginStateRunnable on the UI thread.
	 */
	public void shareLink() {
		do {
			if(!available) {
				onScoresFetchError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onScoresFetchError("Environment has not yet been initialized.");
				break;
			}
			
			activity.runOnUiThread(new CheckLoginStateRunnable(
					FacebookBridge.this));
			
		} while(false);
	}
	
	/**
	 * Does nothing before a successful init.
	 */
	public void closeSession() {
		if(session != null) {
			session.closeDatabase();
		}
	}
	
	/**
	 * Returns without any message to Unity when the plugin is unavailable, there is no session, or
	 * the argument is null.
	 */
	public void loadProfilePicture(String activityResult) {
		do {
			if(!available) {
				break;
			}
			
			if(session == null) {
				break;
			}
			
			if(activityResult == null) {
				break;
			}
			
			activity.runOnUiThread(new IntentRestoreRunnable(
					FacebookBridge.this, activityResult ));
			
		} while(false);
	}
	
	/**
	 * Checks run in order: request ID, then path, then session. A null ID is reported with the
	 * empty id set on the line below, so Unity gets "|||Invalid reqest ID.". The available flag is
	 * not checked here.
	 */
	public void graphRequest(String requestId, String method, String path, String parameters) {
		String id = "";
		do {
			if(requestId == null) {
				onRequestError(id, "Invalid reqest ID.");
				break;
			}
			
			id = requestId.trim();
			if(id.equals("")) {
				onRequestError(id, "Invalid reqest ID.");
				break;
			}
			
			if(path == null) {
				onRequestError(id, "Invalid graph path.");
				break;
			}
			
			if( path.trim().equals("") ) {
				onRequestError(id, "Invalid graph path.");
				break;
			}
			
			if(session == null) {
				onRequestError(id, "Environment has not yet been initialized.");
				break;
			}
			
			// The runnable gets the arguments as passed in; the trims above only feed the checks.
			activity.runOnUiThread(new GraphRequestRunnable(
					FacebookBridge.this, requestId, method, path, parameters));		
			
		} while(false);
	}
	
	/**
	 * Returns "" before init; otherwise returns whatever session.getAccessToken gives.
	 */
	public String getUserName() {
		String result = "";
		do {
			
			if(session == null) {
				break;
			}
			
			result = session.getAccessToken();
			
		} while(false);
		return result;
	}
	
	/**
	 * Returns "" before init; otherwise returns whatever session.getAppAccessToken gives.
	 */
	public String getUserId() {
		String result = "";
		do {
			
			if(session == null) {
				break;
			}
			
			result = session.getAppAccessToken();
			
		} while(false);
		return result;
	}
	
	/**
	 * Failures go through onPhotoSendError, which also clears pendingPhotoData and
	 * pendingPhotoName; null or empty data never reaches the runnable.
	 */
	public void uploadPhoto(byte[] data, String message) {
		do {
			if(!available) {
				onPhotoSendError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onPhotoSendError("Environment has not yet been initialized.");
				break;
			}
			
			if(data == null) {
				onPhotoSendError("Invalid image data.");
				break;
			}
			
			if(data.length == 0) {
				onPhotoSendError("Invalid image data.");
				break;
			}
			
			activity.runOnUiThread(new PhotoRunnable(
					FacebookBridge.this, data, message));
			
		} while(false);
	}
	
	/**
	 * When the user is not logged in, the request is stored and login is started, and
	 * onFriendsFetched replays it. Null inputs are turned into "" first, so the replay never
	 * passes a null title or message. A blank id is sent as null. Errors go through onInviteError,
	 * which also clears the stored request.
	 */
	public void sendRequest(String to, String title, String message, boolean frictionless) {
		do {
			if(session == null) {
				onInviteError("Environment has not yet been initialized.");
				break;
			}
			
			if(to == null) {
				to = "";
			}
			if(title == null) {
				title = "";
			}
			if(message == null) {
				message = "";
			}
			
			String id = to.trim();
			
			// Only one invite is stored, so a second call made before the replay replaces the
			// first.
			if( !session.isLoggedIn() ) {
				
				if(pendingInviteTo != null) {
					pendingInviteTo = null;
				}
				if(pendingInviteTitle != null) {
					pendingInviteTitle = null;
				}
				if(pendingInviteMessage != null) {
					pendingInviteMessage = null;
				}
				
				pendingInviteTo = id;
				pendingInviteTitle = title;
				pendingInviteMessage = message;
				pendingInviteFrictionless = frictionless;
				
				session.loginWithPublish();
				
			} else {
				if(id.length() > 0) {
					session.inviteFriends(id, title, message, frictionless);
				} else {
					session.inviteFriends(null, title, message, frictionless);
				}
			}
			
		} while(false);
	}
	
	/**
	 * This works like sendRequest, but stores the request in the pendingAppRequest fields. An empty
	 * recipient list is sent as null. Errors go through onAppRequestError, which clears those
	 * fields.
	 */
	public void sendAppRequest(String to, 
			String title, String message, String data, 
			boolean frictionless) {
		do {
			if(session == null) {
				onAppRequestError("Environment has not yet been initialized.");
				break;
			}
			
			if(to == null) {
				to = "";
			}
			if(title == null) {
				title = "";
			}
			if(message == null) {
				message = "";
			}
			if(data == null) {
				data = "";
			}
			
			String id = to.trim();
			
			// Only one app request is stored, so a second call made before the replay replaces the
			// first; data defaults to "" like the other text fields.
			if( !session.isLoggedIn() ) {
				
				if(pendingAppRequestTo != null) {
					pendingAppRequestTo = null;
				}
				if(pendingAppRequestTitle != null) {
					pendingAppRequestTitle = null;
				}
				if(pendingAppRequestMessage != null) {
					pendingAppRequestMessage = null;
				}
				if(pendingAppRequestData != null) {
					pendingAppRequestData = null;
				}
				
				pendingAppRequestTo = id;
				pendingAppRequestTitle = title;
				pendingAppRequestMessage = message;
				pendingAppRequestData = data;
				pendingAppRequestFrictionless = frictionless;
				
				session.loginWithPublish();
				
			} else {
				if(id.length() > 0) {
					session.sendRequestToFriends(id, 
							title, message, data, frictionless);
				} else {
					session.sendRequestToFriends(null, 
							title, message, data, frictionless);
				}
			}
			
		} while(false);
	}
	
	/**
	 * ShareRunnable is queued before any check, so it runs even when message or session is null.
	 * If this is called on the UI thread, runOnUiThread runs it at once; from another thread it is
	 * queued and may run after postToWall.
	 */
	public void sendInvite(String message) {
		activity.runOnUiThread(new ShareRunnable(FacebookBridge.this));
		do {
			if(message == null) {
				break;
			}
			
			if(session == null) {
				break;
			}
			
			// Called directly on the caller's thread, not through runOnUiThread.
			session.postToWall(message);
			
		} while(false);
	}
	
	/**
	 * A null photo ID or missing session returns silently; the offsets are passed to tagPhoto
	 * unchanged.
	 */
	public void sendMessage(String photoId, int offsetX, int offsetY) {
		do {
			if(photoId == null) {
				break;
			}
			
			if(session == null) {
				break;
			}
			
			session.tagPhoto(photoId, offsetX, offsetY);
			
		} while(false);
	}
	
	/**
	 * Calls session.showInviteDialog when a session exists and does nothing otherwise.
	 */
	public void refreshSession() {
		do {
			if(session == null) {
				break;
			}
			
			session.showInviteDialog();
			
		} while(false);
	}
	
	/**
	 * Blank text such as "   " is ignored without any message to Unity.
	 */
	public void postStatus(String message) {
		do {
			if(message == null) {
				break;
			}
			
			if(message.trim().length() == 0) {
				break;
			}
			
			if(session == null) {
				break;
			}
			
			// A logged-out user has the untrimmed message stored and a login started; a logged-in
			// user's message goes straight to session.shareLink.
			if( !session.isLoggedIn() ) {
				this.pendingMessage = message;
				session.loginWithPublish();
			} else {
				session.shareLink(message);
			}
			
		} while(false);
	}
	
	/**
	 * Calls session.logout when a session exists; no state in this class is reset.
	 */
	public void logoutUser() {
		do {
			if(session == null) {
				break;
			}
			
			session.logout();
			
		} while(false);
	}
	
	/**
	 * Left empty; resuming needs no work here.
	 */
	public void onResume() {
	}
	
	/**
	 * A logged-out user is reported through onFriendsFetchError with the code "USER_NOT_LOGGED_IN".
	 */
	public void openFriendPicker() {
		do {
			if(session == null) {
				break;
			}
			
			if( !session.isLoggedIn() ) {
				onFriendsFetchError("USER_NOT_LOGGED_IN");
				break;
			}
			
			session.showProfile();
			
		} while(false);
	}
	
	/**
	 * A logged-out user is reported through onFriendsLoaded with the code "USER_NOT_LOGGED_IN"
	 * rather than through an error callback.
	 */
	public void openLeaderboard() {
		do {
			if(session == null) {
				break;
			}
			
			if( !session.isLoggedIn() ) {
				onFriendsLoaded("USER_NOT_LOGGED_IN");
				break;
			}
			
			session.closeDialog();
			
		} while(false);
	}
	
	/**
	 * Returns silently when FriendPickerActivity is missing from the manifest. The cached
	 * friendList is dropped before the session check, so a stale list is gone even when nothing
	 * else happens. A logged-out user has the picker settings stored and a login started;
	 * otherwise the dialog opens right away with the second flag fixed to true.
	 */
	public void showFriendPicker(boolean multiple, int min, int max) {
		do {
			if( !PluginChecks.requireClass("com.evvivan.u3d.plugins.facebook.FriendPickerActivity", true, 
					"Facebook Friend Picker won't work") ) {
				break;
			}
			
			friendList = null;
			
			if(session == null) {
				break;
			}
			
			if( !session.isLoggedIn() ) {
				pendingPickerMulti = new Boolean(multiple);
				pendingPickerMin = new Integer(min);
				pendingPickerMax = new Integer(max);
				session.loginWithPublish();
			} else {
				session.showAchievementDialog(multiple, true, min, max);
			}
			
		} while(false);
	}
	
	/**
	 * Only the session is checked; every argument, null included, is passed to showPhotoDialog as
	 * is.
	 */
	public void sendPickerRequest(String photoId, String userId, int offsetX, int offsetY) {
		do {
			if(session == null) {
				break;
			}
			
			session.showPhotoDialog(photoId, userId, offsetX, offsetY);
			
		} while(false);
	}
	
	/**
	 * Turns a "|||"-joined string into a permission list for session.requestPermissions. For
	 * example " email ||| |||user_likes " is trimmed, split into "email ", " " and "user_likes",
	 * and becomes [email, user_likes], because blank pieces are dropped.
	 */
	public void setFriendIds(String source) {
		do {
			if(session == null) {
				break;
			}
			
			if(source == null) {
				break;
			}
			
			source = source.trim();
			
			if(source.length() == 0) {
				break;
			}
			
			String[] parts = source.split(FIELD_SEPARATOR_PATTERN);
			// This local list shadows the permissions field, so the list built by init is left
			// unchanged.
			List<String> permissions = new ArrayList<String>();
			if(parts != null && parts.length > 0) {
				for(int i = 0; i < parts.length; i++) {
					String permission = parts[i];
					if(permission != null) {
						permission = permission.trim();
						if(permission.length() > 0) {
							permissions.add(permission);
						}
					}
				}
			}
			
			session.requestPermissions(permissions);
			
		} while(false);
	}
	
	/**
	 * The arguments reach postStory in a different order: title, caption, message, url, picture.
	 */
	public void sendFeedDialog(String url, String title, String message, String picture, String caption) {
		do {
			if(session == null) {
				break;
			}
			
			session.postStory(title, caption, message, url, picture);
			
		} while(false);
	}
	
	/**
	 * Failures go through onShareError; PostRunnable gets all seven arguments unchanged.
	 */
	public void sendOpenGraphAction(String type, String iconUrl, String title, String message, 
			String action, String object, String objectSrc) {
		do {
			if(!available) {
				onShareError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onShareError("Environment has not yet been initialized.");
				break;
			}
			
			activity.runOnUiThread(new PostRunnable(
					FacebookBridge.this, type, iconUrl, title, message, 
					action, object, objectSrc));
			
		} while(false);
	}
	
	/**
	 * Failures are reported through onAchievementsFetchError, and CheckLoginRunnable does the
	 * login check on the UI thread.
	 */
	public void fetchScores() {
		do {
			if(!available) {
				onAchievementsFetchError("Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onAchievementsFetchError("Environment has not yet been initialized.");
				break;
			}
			
			activity.runOnUiThread(new CheckLoginRunnable(FacebookBridge.this));
			
		} while(false);
	}
	
	/**
	 * Failures go through onFriendRequestError, which sends nothing when requestId is null, so a
	 * null ID gets no error message in Unity.
	 */
	public void fetchFriends(String requestId) {
		do {
			if(!available) {
				onFriendRequestError(requestId, "Required permissions or activities are not registered in AndroidManifest.xml.");
				break;
			}
			
			if(session == null) {
				onFriendRequestError(requestId, "Environment has not yet been initialized.");
				break;
			}
			
			activity.runOnUiThread(new CheckLoginWithPayloadRunnable(
					FacebookBridge.this, requestId));
			
		} while(false);
	}
	
	/**
	 * Returns "" before init; otherwise returns session.queryNonAppFriends with the clause
	 * unchanged.
	 */
	public String getFriendInfo(String whereClause) {
		String result = "";
		do {
			
			if(session == null) {
				break;
			}
			
			result = session.queryNonAppFriends(whereClause);
			
		} while(false);
		
		return result;
	}
	
	/**
	 * Returns "" before init; otherwise returns the session's installed-friends JSON, built from
	 * includeSelf and limit.
	 */
	public String getLeaderboardData(boolean includeSelf, int limit) {
		String result = "";
		do {
			if(session == null) {
				break;
			}
			
			result = session.getInstalledFriendsJson(includeSelf, limit);
			
		} while(false);
		
		return result;
	}
	
	/**
	 * Returns silently when LeaderboardActivity is missing from the manifest or there is no
	 * session; otherwise passes both values to session.notifyResult.
	 */
	public void showLeaderboard(int maxPlayers, String title) {
		do {
			if( !PluginChecks.requireClass("com.evvivan.u3d.plugins.facebook.LeaderboardActivity", true, 
					"Facebook Leaderboard won't work") ) {
				break;
			}
			
			if(session == null) {
				break;
			}
			
			session.notifyResult(maxPlayers, title);
			
		} while(false);
	}
	
	/**
	 * Returns "" before init; otherwise returns session.getPermissionsString.
	 */
	public String getAccessToken() {
		String result = "";
		do {
			
			if(session == null) {
				break;
			}
			
			result = session.getPermissionsString();
			
		} while(false);
		
		return result;
	}
	
	/**
	 * Every callback below ends here; delivery depends on the Unity object named SNS_AGENT_NAME
	 * having a method named by the first argument.
	 */
	private void sendUnityMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(SNS_AGENT_NAME, method, message);
	}
	
	/**
	 * Unity hears about the open session first, and then PendingFlushRunnable is queued on the UI
	 * thread.
	 */
	void onSessionOpened() {
		sendUnityMessage(MSG_SESSION_OPENED, "");
		
		activity.runOnUiThread(new PendingFlushRunnable(
				FacebookBridge.this));
	}
	
	void onError(String message) {
		sendUnityMessage(MSG_ERROR, message);
	}
	
	void onCancelled() {
		sendUnityMessage(MSG_CANCELLED, "");
	}
	
	/**
	 * Sends nothing for a null user. Otherwise builds 15 fields, in this order: id, username,
	 * first, middle and last name, full name, gender, locale, birthday, link, country, state,
	 * city, email, avatar URL. Null getters are joined as the text "null".
	 */
	void onUserLoaded(GraphUser user) {
		
		String message = "";
		
		if(user != null) {
			String avatarUrl = "";
			JSONObject profile = null;
			if( user.getProperty("picture") != null ) {
				profile = (JSONObject) user.getProperty("picture");
				if(profile != null) {
					if( profile.has("data") ) {
						try {
							JSONObject data = profile.getJSONObject("data");
							if(data != null) {
								if( data.has("url") ) {
									if(data.getString("url") != null) {
										avatarUrl = data.getString("url");
										// URL-encoding turns "|" into "%7C", so the avatar URL can
										// never contain the separator and shift the fields after
										// it.
										avatarUrl = URLEncoder.encode(avatarUrl, "utf-8");
									}
								}
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			
			// The country slot always stays empty. The place name is split on commas without
			// trimming, so "Paris, Texas" gives city "Paris" and state " Texas" with its leading
			// space.
			GraphPlace location = user.getLocation();
			String country = "";
			String state = "";
			String city = "";
			if(location != null) {
				String name = (String) location.getProperty("name");
				if(name != null) {
					String[] parts = name.split(",");
					if(parts.length > 0) {
						city = parts[0];
					}
					if(parts.length > 1) {
						state = parts[1];
					}
				}
			}
			
			message = message + user.getId() + FIELD_SEPARATOR;
			message = message + user.getUsername() + FIELD_SEPARATOR;
			message = message + user.getFirstName() + FIELD_SEPARATOR;
			message = message + user.getMiddleName() + FIELD_SEPARATOR;
			message = message + user.getLastName() + FIELD_SEPARATOR;
			message = message + user.getName() + FIELD_SEPARATOR;
			message = message + user.getProperty("gender") + FIELD_SEPARATOR;
			message = message + user.getProperty("locale") + FIELD_SEPARATOR;
			message = message + user.getBirthday() + FIELD_SEPARATOR;
			message = message + user.getLink() + FIELD_SEPARATOR;
			message = message + country + FIELD_SEPARATOR;
			message = message + state + FIELD_SEPARATOR;
			message = message + city + FIELD_SEPARATOR;
			message = message + user.getProperty("email") + FIELD_SEPARATOR;
			message = message + avatarUrl;
			
			sendUnityMessage(MSG_USER_LOADED, message);
			
			// These follow-up calls run only after Unity has received the profile message.
			if(requireEmail && session != null) {
				session.showFriendPicker();
			}
			
			// pendingImageUrl is not cleared here; onAchievementPosted or onAchievementError does
			// that.
			if(pendingImageUrl != null && session != null) {
				session.postAchievement(pendingImageUrl);
			}
		}
		
	}
	
	void onLoginError(String message) {
		sendUnityMessage(MSG_LOGIN_ERROR, message);
	}
	
	/**
	 * The pending invite and the pending app request are replayed each time the friends are fetched
	 * while they are set. The fields are private and are only cleared by onInviteSent/onInviteError
	 * and onAppRequestSent/onAppRequestError. Until one of those runs, a further fetch sends them
	 * again.
	 */
	void onFriendsFetched(String message) {
		// A null list is sent to Unity as an empty string before any replay.
		if(message == null) {
			message = "";
		}
		sendUnityMessage(MSG_FRIENDS_FETCHED, message);
		
		if(pendingInviteTo != null && session != null) {
			if(pendingInviteTo.length() > 0) {
				session.inviteFriends(pendingInviteTo, pendingInviteTitle, pendingInviteMessage, pendingInviteFrictionless);
			} else {
				session.inviteFriends(null, pendingInviteTitle, pendingInviteMessage, pendingInviteFrictionless);
			}
		}
		
		if(pendingAppRequestTo != null && session != null) {
			if(pendingAppRequestTo.length() > 0) {
				session.sendRequestToFriends(pendingAppRequestTo, 
						pendingAppRequestTitle, pendingAppRequestMessage, pendingAppRequestData, pendingAppRequestFrictionless);
			} else {
				session.sendRequestToFriends(null, 
						pendingAppRequestTitle, pendingAppRequestMessage, pendingAppRequestData, pendingAppRequestFrictionless);
			}
		}
		
	}
	
	void onFriendsFetchError(String code) {
		sendUnityMessage(MSG_FRIENDS_FETCH_ERROR, code);
	}
	
	/**
	 * Clears the stored score before Unity is told, so a new score can be stored from the Unity
	 * side as soon as the message arrives.
	 */
	void onScoreCleared() {
		if(pendingScore != null) {
			pendingScore = null;
		}
		sendUnityMessage(MSG_SCORE_CLEARED, "");
	}
	
	/**
	 * Also clears pendingScore, so every rejection in onScoresFetched discards the stored score.
	 */
	void onScoreError(String message) {
		if(pendingScore != null) {
			pendingScore = null;
		}
		sendUnityMessage(MSG_SCORE_ERROR, message);
	}
	
	/**
	 * Clears pendingImageUrl, so onUserLoaded will not post the same achievement again.
	 */
	void onAchievementPosted() {
		if(pendingImageUrl != null) {
			pendingImageUrl = null;
		}
		sendUnityMessage(MSG_ACHIEVEMENT_POSTED, "");
	}
	
	void onAchievementError(String message) {
		if(pendingImageUrl != null) {
			pendingImageUrl = null;
		}
		sendUnityMessage(MSG_ACHIEVEMENT_ERROR, message);
	}
	
	/**
	 * Clears both the image bytes and name before notifying Unity.
	 */
	void onScreenshotCleared() {
		if(pendingImageData != null) {
			pendingImageData = null;
		}
		if(pendingImageName != null) {
			pendingImageName = null;
		}
		sendUnityMessage(MSG_SCREENSHOT_CLEARED, "");
	}
	
	void onScreenshotError(String message) {
		if(pendingImageData != null) {
			pendingImageData = null;
		}
		if(pendingImageName != null) {
			pendingImageName = null;
		}
		sendUnityMessage(MSG_SCREENSHOT_ERROR, message);
	}
	
	/**
	 * Clears pendingFeed before notifying Unity, as onFeedError does below.
	 */
	void onFeedCleared() {
		if(pendingFeed != null) {
			pendingFeed = null;
		}
		sendUnityMessage(MSG_FEED_CLEARED, "");
	}
	
	void onFeedError(String message) {
		if(pendingFeed != null) {
			pendingFeed = null;
		}
		sendUnityMessage(MSG_FEED_ERROR, message);
	}
	
	/**
	 * A stored score is posted only once the user's best score is known and the new score strictly
	 * beats it. With higherScoreWins, stored 100 and pending 100 is rejected and 101 is posted.
	 * Otherwise only 99 or lower is posted, or any score while none is stored (0). A rejection
	 * goes through onScoreError, which clears pendingScore. A successful post leaves it set.
	 */
	void onScoresFetched(String scores) {
		// Unity always gets the scores first, even when there is no session or no stored score.
		sendUnityMessage(MSG_SCORES_FETCHED, scores);
		
		if(session == null) {
			return;
		}
		
		if(pendingScore != null) {
			if( !session.isScoresLoaded() ) {
				onScoreError("User's best score has not yet been retrieved.");
				return;
			}
			
			if(higherScoreWins) {
				if(pendingScore.intValue() <= session.getUserScore()) {
					onScoreError("A better score is on facebook.");
					return;
				}
				
			} else {
				if(pendingScore.intValue() >= session.getUserScore() && session.getUserScore() != 0) {
					onScoreError("A better score is on facebook.");
					return;
				}
			} 
			
			// pendingScore stays set after this call until onScoreCleared or onScoreError resets
			// it.
			session.postScore(pendingScore.intValue());
		}
	}
	
	void onScoresFetchError(String message) {
		sendUnityMessage(MSG_SCORES_FETCH_ERROR, message);
	}
	
	void onAchievementsFetched(String message) {
		sendUnityMessage(MSG_ACHIEVEMENTS_FETCHED, message);
	}
	
	void onAchievementsFetchError(String message) {
		sendUnityMessage(MSG_ACHIEVEMENTS_FETCH_ERROR, message);
	}
	
	void onPhotoUploaded() {
		sendUnityMessage(MSG_PHOTO_UPLOADED, "");
	}
	
	/**
	 * Nulls become "", so for example id "7" with result "{}" sends "7|||{}", and two nulls send
	 * "|||".
	 */
	void onRequestResult(String id, String result) {
		if(id == null) {
			id = "";
		}
		if(result == null) {
			result = "";
		}
		
		String message = id + FIELD_SEPARATOR + result;
		sendUnityMessage(MSG_REQUEST_RESULT, message);
	}
	
	/**
	 * Uses the same layout as onRequestResult, which lets Unity match an error to its request ID.
	 */
	void onRequestError(String id, String message) {
		if(id == null) {
			id = "";
		}
		if(message == null) {
			message = "";
		}
		
		String info = id + FIELD_SEPARATOR + message;
		sendUnityMessage(MSG_REQUEST_ERROR, info);
	}
	
	/**
	 * Clears every pendingInvite field, the flag included, so onFriendsFetched stops replaying the
	 * invite.
	 */
	void onInviteSent() {
		if(pendingInviteTo != null) {
			pendingInviteTo = null;
		}
		if(pendingInviteTitle != null) {
			pendingInviteTitle = null;
		}
		if(pendingInviteMessage != null) {
			pendingInviteMessage = null;
		}
		pendingInviteFrictionless = false;
		
		sendUnityMessage(MSG_INVITE_SENT, "");
	}
	
	void onInviteError(String message) {
		if(pendingInviteTo != null) {
			pendingInviteTo = null;
		}
		if(pendingInviteTitle != null) {
			pendingInviteTitle = null;
		}
		if(pendingInviteMessage != null) {
			pendingInviteMessage = null;
		}
		pendingInviteFrictionless = false;
		
		sendUnityMessage(MSG_INVITE_ERROR, message);
	}
	
	/**
	 * Clears every pendingAppRequest field, so onFriendsFetched stops replaying the request.
	 */
	void onAppRequestSent() {
		if(pendingAppRequestTo != null) {
			pendingAppRequestTo = null;
		}
		if(pendingAppRequestTitle != null) {
			pendingAppRequestTitle = null;
		}
		if(pendingAppRequestMessage != null) {
			pendingAppRequestMessage = null;
		}
		if(pendingAppRequestData != null) {
			pendingAppRequestData = null;
		}
		pendingAppRequestFrictionless = false;
		sendUnityMessage(MSG_APP_REQUEST_SENT, "");
	}
	
	void onAppRequestError(String message) {
		if(pendingAppRequestTo != null) {
			pendingAppRequestTo = null;
		}
		if(pendingAppRequestTitle != null) {
			pendingAppRequestTitle = null;
		}
		if(pendingAppRequestMessage != null) {
			pendingAppRequestMessage = null;
		}
		if(pendingAppRequestData != null) {
			pendingAppRequestData = null;
		}
		pendingAppRequestFrictionless = false;
		sendUnityMessage(MSG_APP_REQUEST_ERROR, message);
	}
	
	/**
	 * Sends nothing for a null result or a null inner JSON object. Missing keys become "", so a
	 * post with only an id "5" gives "5||||||||||||".
	 */
	void onStatusPosted(GraphObject result) {
		do {
			if(result == null) {
				break;
			}
			
			String id = null;
			String message = null;
			String fromName = null;
			String fromId = null;
			String data = null;
			
			try {
				JSONObject jsonObject = result.getInnerJSONObject();
				
				if(jsonObject == null) {
					break;
				}
				
				if( jsonObject.has("id") ) {
					id = jsonObject.getString("id");
				}
				if( jsonObject.has("message") ) {
					message = jsonObject.getString("message");
				}
				if( jsonObject.has("from") ) {
					JSONObject from = jsonObject.getJSONObject("from");
					if(from != null) {
						if( from.has("name") ) {
							fromName = from.getString("name");
						}
						if( from.has("id") ) {
							fromId = from.getString("id");
						}
					}
				}
				if( jsonObject.has("data") ) {
					data = jsonObject.getString("data");
				}
				
				if(id == null) {
					id = "";
				}
				if(message == null) {
					message = "";
				}
				if(fromName == null) {
					fromName = "";
				}
				if(fromId == null) {
					fromId = "";
				}
				if(data == null) {
					data = "";
				}
				
				if(message != null) {
					try {
						// Message and data are URL-encoded so user text cannot carry "|||"; id,
						// fromName and fromId are sent as read.
						message = URLEncoder.encode(message, "utf-8");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if(data != null) {
					try {
						data = URLEncoder.encode(data, "utf-8");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				String info = "";
				info = info + id + FIELD_SEPARATOR;
				info = info + message + FIELD_SEPARATOR;
				info = info + fromName + FIELD_SEPARATOR;
				info = info + fromId + FIELD_SEPARATOR;
				info = info + data;
				
				sendUnityMessage(MSG_STATUS_POSTED, info);
			} catch (Exception ex) {
				ex.printStackTrace();
				sendUnityMessage(MSG_JSON_ERROR, "Failed to parse JSON.");
			}
			
		} while(false);
	}
	
	void onJsonError(String message) {
		sendUnityMessage(MSG_JSON_ERROR, message);
	}
	
	/**
	 * Sends nothing unless both type and result are non-null; for example "share" and "ok" give
	 * "share|||ok".
	 */
	void onFeedResult(String type, String result) {
		do {
			if(type == null) {
				break;
			}
			
			if(result == null) {
				break;
			}
			
			String message = type + FIELD_SEPARATOR + result;
			sendUnityMessage(MSG_FEED_RESULT, message);
			
		} while(false);
	}
	
	/**
	 * A null type drops the message, while a null message is sent as "".
	 */
	void onFeedResultError(String type, String message) {
		do {
			if(type == null) {
				break;
			}
			
			if(message == null) {
				message = "";
			}
			
			String info = type + FIELD_SEPARATOR + message;
			sendUnityMessage(MSG_FEED_RESULT_ERROR, info);
			
		} while(false);
	}
	
	/**
	 * A null link sends nothing.
	 */
	void onFeedLink(String link) {
		do {
			if(link == null) {
				break;
			}
			
			sendUnityMessage(MSG_FEED_LINK, link);
			
		} while(false);
	}
	
	/**
	 * A null ID sends nothing.
	 */
	void onInviteResult(String id) {
		do {
			if(id == null) {
				break;
			}
			
			sendUnityMessage(MSG_INVITE_RESULT, id);
			
		} while(false);
	}
	
	/**
	 * A null list sends nothing, and an empty list sends "". Null entries are skipped, but the
	 * separator follows the index: ["a", null, "b"] gives "a|||b", while ["a", null] gives "a|||".
	 */
	void onPermissionsGranted(List<String> permissions) {
		String result = "";
		do {
			if(permissions == null) {
				break;
			}
			
			for(int i = 0; i < permissions.size(); i++) {
				String permission = permissions.get(i);
				if(permission != null) {
					result = result + permission;
					//add separator (except for the last)
					if(i < permissions.size() - 1) {
						result = result + FIELD_SEPARATOR;
					}
				}
			}
			
			sendUnityMessage(MSG_PERMISSIONS_GRANTED, result);
			
		} while(false);
	}
	
	/**
	 * The result is forwarded as is; openLeaderboard uses this callback for "USER_NOT_LOGGED_IN".
	 */
	void onFriendsLoaded(String result) {
		sendUnityMessage(MSG_FRIENDS_LOADED, result);
	}
	
	/**
	 * Unlike onPermissionsGranted, a null list still sends an empty string. IDs are joined with the
	 * same index-based separator rule.
	 */
	void onFriendListLoaded(List<GraphUser> friendList) {
		String result = "";
		do {
			if(friendList == null) {
				break;
			}
			
			for(int i = 0; i < friendList.size(); i ++) {
				GraphUser friend = friendList.get(i);
				if(friend != null) {
					result = result + friend.getId();
					//add separator (except for the last)
					if(i < friendList.size() - 1) {
						result = result + FIELD_SEPARATOR;
					}
				}
			}
			
		} while(false);
		
		sendUnityMessage(MSG_FRIEND_LIST_LOADED, result);
	}
	
	/**
	 * Four fields, with offsets written as decimals. For example, photoId "1", userId "2", 0 and
	 * 5 give "1|||2|||0|||5".
	 */
	void onPhotoTagged(String photoId, String userId, int offsetX, int offsetY) {
		if(photoId == null) {
			photoId = "";
		}
		
		if(userId == null) {
			userId = "";
		}
		
		String result = 
				photoId + FIELD_SEPARATOR + 
				userId + FIELD_SEPARATOR + 
				String.valueOf(offsetX) + FIELD_SEPARATOR + 
				String.valueOf(offsetY);
		
		sendUnityMessage(MSG_PHOTO_TAGGED, result);
	}
	
	/**
	 * Always sends five fields, with null strings as "" and the two codes as decimals; for example
	 * "like", null, 1, 2, null gives "like||||||1|||2|||".
	 */
	void onOpenGraphResult(String type, String success, int successType, int returnType, String errorMessage) {
		do {
			if(type == null) {
				type = "";
			}
			
			if(success == null) {
				success = "";
			}
			
			if(errorMessage == null) {
				errorMessage = "";
			}
			
			String result = 
					type + FIELD_SEPARATOR + 
					success + FIELD_SEPARATOR + 
					String.valueOf(successType) + FIELD_SEPARATOR +
					String.valueOf(returnType) + FIELD_SEPARATOR +
					errorMessage;
			
			sendUnityMessage(MSG_OPEN_GRAPH_RESULT, result);
			
		} while(false);
	}
	
	/**
	 * A null or empty list sends "". Entries are joined by string concatenation, so a null entry
	 * appears as "null".
	 */
	void onScoresLoaded(List<String> scores) {
		String result = "";
		do {
			if(scores == null) {
				break;
			}
			
			if(scores.size() <= 0) {
				break;
			}
			
			for(int i = 0; i < scores.size(); i++) {
				result = result + scores.get(i);
				if(i < scores.size() - 1) {
					result = result + FIELD_SEPARATOR;
				}
			}
			
		} while(false);
		
		sendUnityMessage(MSG_SCORES_LOADED, result);
	}
	
	/**
	 * The error is always the last field, so an empty list gives "|||ERROR" and ["a", "b"] gives
	 * "a|||b|||ERROR".
	 */
	void onPermissionsError(List<String> permissions, String error) {
		String result = "";
		if(error == null) {
			error = "";
		}
		do {
			if(permissions == null) {
				break;
			}
			
			if(permissions.size() <= 0) {
				break;
			}
			
			for(int i = 0; i < permissions.size(); i++) {
				result = result + permissions.get(i);
				if(i < permissions.size() - 1) {
					result = result + FIELD_SEPARATOR;
				}
			}
			
		} while(false);
		
		result = result + FIELD_SEPARATOR + error;
		sendUnityMessage(MSG_PERMISSIONS_ERROR, result);
	}
	
	/**
	 * Clears the stored photo before Unity is told, and a null message is sent as "".
	 */
	void onPhotoSent(String message) {
		if(pendingPhotoData != null) {
			pendingPhotoData = null;
		}
		if(pendingPhotoName != null) {
			pendingPhotoName = null;
		}
		if(message == null) {
			message = "";
		}
		sendUnityMessage(MSG_PHOTO_SENT, message);
	}
	
	/**
	 * Clears the same photo fields as onPhotoSent, but passes a null message through unchanged.
	 */
	void onPhotoSendError(String message) {
		if(pendingPhotoData != null) {
			pendingPhotoData = null;
		}
		if(pendingPhotoName != null) {
			pendingPhotoName = null;
		}
		sendUnityMessage(MSG_PHOTO_SEND_ERROR, message);
	}
	
	/**
	 * A null profile is sent as an empty string.
	 */
	void onProfileLoaded(String message) {
		if(message == null) {
			message = "";
		}
		sendUnityMessage(MSG_PROFILE_LOADED, message);
	}
	
	/**
	 * A null message sends nothing.
	 */
	void onStatusError(String message) {
		do {
			if(message == null) {
				break;
			}
			
			sendUnityMessage(MSG_STATUS_ERROR, message);
			
		} while(false);
	}
	
	/**
	 * A null message sends nothing; the entry points above always pass non-null text.
	 */
	void onShareError(String message) {
		do {
			if(message == null) {
				break;
			}
			
			sendUnityMessage(MSG_SHARE_ERROR, message);
			
		} while(false);
	}
	
	/**
	 * The flag is sent as "1" or "0", giving "id|||1".
	 */
	void onFriendRequestResult(String friendId, boolean sent) {
		do {
			if(friendId == null) {
				break;
			}
			
			String message = 
					(sent == true ? "1" : "0");
			
			message = friendId + FIELD_SEPARATOR + message;
			
			sendUnityMessage(MSG_FRIEND_REQUEST_RESULT, message);
			
		} while(false);
	}
	
	/**
	 * A null request ID sends nothing; a null message is sent as "", giving "id|||".
	 */
	void onFriendRequestError(String requestId, String message) {
		do {
			if(requestId == null) {
				break;
			}
			
			if(message == null) {
				message = "";
			}
			
			message = requestId + FIELD_SEPARATOR + message;
			
			sendUnityMessage(MSG_FRIEND_REQUEST_ERROR, message);
			
		} while(false);
	}
	
	/**
	 * Null is ignored, so this cannot clear the field; onFeedCleared and onFeedError do that.
	 */
	void setPendingFeed(ShareDialogParams pendingFeed) {
		do {
			if(pendingFeed == null) {
				break;
			}
			
			this.pendingFeed = pendingFeed;
			
		} while(false);
	}
	
	/**
	 * Null data is ignored. A null name keeps any earlier name, so setting "a.png" and later
	 * passing a null name still leaves "a.png".
	 */
	void setPendingImage(byte[] data, String name) {
		do {
			if(data == null) {
				break;
			}
			
			if(data != null) {
				this.pendingImageData = data;
			}
			if(name != null) {
				this.pendingImageName = name;
			}
			
		} while(false);
	}
	
	/**
	 * Same rules as setPendingImage, applied to the photo fields used by onPhotoSent and
	 * onPhotoSendError.
	 */
	void setPendingPhoto(byte[] data, String name) {
		do {
			if(data == null) {
				break;
			}
			
			if(data != null) {
				this.pendingPhotoData = data;
			}
			if(name != null) {
				this.pendingPhotoName = name;
			}
			
		} while(false);
	}
	
	/**
	 * Null is ignored, so only onScoreCleared or onScoreError can reset the stored score.
	 */
	void setPendingScore(Integer score) {
		do {
			if(score == null) {
				break;
			}
			pendingScore = score;
		} while(false);
	}
	
	void setPendingImageUrl(String imageUrl) {
		do {
			if(imageUrl == null) {
				break;
			}
			pendingImageUrl = imageUrl;
		} while(false);
	}
	
	/**
	 * Null is ignored; no method in this class clears pendingCallback.
	 */
	void setPendingCallback(RequestCallback callback) {
		do {
			if(callback == null) {
				break;
			}
			pendingCallback = callback;
		} while(false);
	}
	
	/**
	 * Null is ignored, so this cannot clear a message stored by postStatus.
	 */
	void setPendingMessage(String message) {
		do {
			if(message == null) {
				break;
			}
			pendingMessage = message;
		} while(false);
	}
	
	/**
	 * Unlike the setters above, this accepts null; showFriendPicker also resets the list to null.
	 */
	void setFriendList(List<GraphUser> friendList) {
		this.friendList = friendList;
	}
	
	List<GraphUser> getFriendList() {
		return this.friendList;
	}
	
	boolean isHigherScoreWins() {
		return higherScoreWins;
	}
	
	/**
	 * Returns null until init succeeds.
	 */
	FacebookSns getSession() {
		return session;
	}
	
	/**
	 * Returns null, not an empty list, when there is no session; callers must check for it.
	 */
	ArrayList<FriendInfo> loadLeaderboardEntries(boolean includeSelf, int limit) {
		ArrayList<FriendInfo> result = null;
		do {
			
			if(session == null) {
				break;
			}
			
			result = session.queryFriendList(includeSelf, limit);
			
		} while(false);
		
		return result;
	}
	
	/**
	 * The activity result is handed to the UI thread; the values are captured into
	 * ActivityResultRunnable when it is created.
	 */
	void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		activity.runOnUiThread(new ActivityResultRunnable(
				FacebookBridge.this, 
				requestCode, resultCode, data));
	}
	
	/**
	 * Hands the new intent to the UI thread inside an IntentRunnable.
	 */
	void onNewIntent(final Intent intent) {
		activity.runOnUiThread(new IntentRunnable(
				FacebookBridge.this,
				intent));
	}
	
}
