/*
 * Connects a Unity player activity to the Facebook SDK and keeps a local SQLite "friends" table
 * that caches the user and their friends, with scores. Most entry points check and trim their
 * input, then hand the work to Runnable classes run on the UI thread through runOnUiThread. Those
 * runnables get this instance, so they read and write the shared pending* fields and flags
 * declared here. Results and errors go back to Unity through the FacebookBridge singleton. The
 * constructor opens the database that every query method needs, and closeDatabase ends it. The
 * fetch and submit helpers block on HTTP and return "|||"-joined strings or null.
 */
package com.evvivan.u3d.plugins.facebook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.Settings;
import com.facebook.android.Util;
import com.facebook.internal.Utility;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all session, permission and pending-request state for one plugin instance. The runnables
 * and callbacks built with "this" share these package-private fields directly, so changing a
 * field's meaning affects all of them.
 */
class FacebookSns {
	
	/**
	 * Prefix used in the key hash log line written by the constructor.
	 */
	private static final String APP_TAG = "Samplesoft-Facebook-SNS";
	
	/**
	 * Captured once, when the instance is created. Every UI dispatch and every Session or
	 * OpenRequest built here uses this reference.
	 */
	Activity activity = UnityPlayer.currentActivity;	
	/**
	 * Stays null until the constructor calls getWritableDatabase. Every query and write method
	 * checks for a non-null, open database and returns an empty result or does nothing when that
	 * check fails.
	 */
	private SQLiteDatabase database = null;	
	/**
	 * Built during field initialisation, which runs before the constructor body, so the helper
	 * exists when the constructor asks it for a writable database.
	 */
	private FriendsDbHelper dbHelper = new FriendsDbHelper(UnityPlayer.currentActivity);	
	
	/** Server url for posting a score */
	private String scoreUrl = null;
	/** Server url for posting an achievement */
	private String achievementUrl = null;
	/** The hash computed from this app's certificate information */
	private String keyHash = null;
	/** Whether the login should be automatically done or not. */
	boolean autoLogin = true;
	/** Whether to restore the session or not. */
	boolean allowSessionRestore = true;
	/** Whether a new publish request has been sent or not. */
	boolean publishRequested = false;
	/** The current fetched user information. */
	GraphUser currentUser = null;
	
	/** Session callback handler */
	SessionListener sessionListener = new SessionListener(this);
	RequestListener requestListener = new RequestListener(this);
	
	/** Whether a new publish permission is required or not. */
	boolean publishRequired = false;	
	/** Whether the key hash should be displayed in the logcat or not. */
	private boolean showKeyHash = false;
	/** The permission list used each time when the authentication is required. */
	private List<String> permissions = Collections.emptyList();
	/** The default audience used each time when a session is opened. */
	private SessionDefaultAudience defaultAudience = SessionDefaultAudience.FRIENDS;
	/** The login (auth) behavior. */
	private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
	
	/** The id of the Facebook app that is used for login and post score / achievement. */
	String appId = null;
	/** The secret of the Facebook app, used to fetch the app access token. */
	private String appSecret = null;
	/** Session handler to process the auth response. */
	SessionStatusCallback statusCallback = new SessionStatusCallback(this);
	
	/** Whether the authentication has failed or not. */
	boolean authFailed = false;	
	/** Whether a publish permissions request for the pending posts is open. */
	boolean publishPermissionsPending = false;
	
	/** Whether a permissions request from requestPermissions is open. */
	boolean permissionsRequestPending = false;
	/** Whether a read permission request has been made or not. */
	boolean readPermissionsRequested = false;
	/** Whether the user has been loaded since the last login. */
	boolean userLoaded = false;
	/** Whether the session has been retried or not. */
	boolean sessionRetried = false;	
	
	/** The pending share object. */
	ShareDialogParams pendingShare = null;
	/** The pending screenshot data. */
	byte[] pendingScreenshot = null;
	/** The pending screenshot message. */
	String pendingScreenshotMessage = null;
	/** The pending score value. */
	Integer pendingScore = null;
	/** The pending achievement value. */
	String pendingAchievement = null;
	/** The pending image data. */
	byte[] pendingImage = null;
	/** The pending image message. */
	String pendingImageMessage = null;
	/** The pending story context. */
	RequestCallback pendingStory = null;
	
	/** The fetched app access token. */
	String appAccessToken = null;	
	/** The userid of current user. */
	String userId = null;
	/** The name of current user. */
	String userName = null;
	/** The score of current user. */
	int userScore = 0;
	
	/** Whether the score has been fetched or not. */
	private boolean scoresLoaded = false;		
	/** The enabled status of the plugin. */
	boolean enabled = true;	
	
	/** Whether FB login is pending or not. */
	boolean loginPending = false;	
	/** Whether FB session open is pending or not. */
	boolean sessionOpenPending = false;	
	/** Context handler. */
	Handler mainHandler = null;
	/** The web dialog instance. */
	WebDialog webDialog = null;
	
	/** The pending friend id list*/
	List<String> pendingFriendIds = Collections.emptyList();
	/** The web link pending for being shared out. */
	String pendingLink = null;
	
	/** A pending permission list we want to request. */
	List<String> pendingPermissions = null;
	
	/** The pending photo params we want to show when opening an individual photo page. */
	ArrayList<String> pendingPhotoParams = new ArrayList<String>();

	/**
	 * The constructor of <b>FacebookSns</b> class.
	 * 
	 * @param appId The app id.
	 * @param appSecret The app secret.
	 * @param autoLogin whether the login should be automatically done or not.
	 * @param allowSessionRestore Whether to allow the restoration of last time's session.
	 * @param publishRequired Whether a new publish permission is required or not
	 * @param showKeyHash Whether the key hash should be displayed in the logcat or not.
	 * @param permissions The permission list used each time when the authentication is required.
	 * @param scoreUrl The server side url to post the score to.
	 * @param achievementUrl The server side url to post the achievement to.
	 */
	FacebookSns(String appId, String appSecret, boolean autoLogin, 
			boolean allowSessionRestore, boolean publishRequired, boolean showKeyHash,
			List<String> permissions, String scoreUrl, String achievementUrl){
		
		// Enable platform compatibility.
		Settings.setPlatformCompatibilityEnabled(true);		
		
		// A null appId makes most entry points below return at once, so the plugin does nothing
		// until an id is supplied.
		this.appId = appId;
		this.appSecret = appSecret;
		this.autoLogin = autoLogin;
		this.allowSessionRestore = allowSessionRestore;
		this.publishRequired = publishRequired;
		this.showKeyHash = showKeyHash;
		// Both URLs are trimmed here. postScore and postAchievement treat an empty result as unset
		// and post straight to the Graph API instead of the server.
		this.scoreUrl = (scoreUrl != null) ? scoreUrl.trim() : null;
		this.achievementUrl = (achievementUrl != null) ? achievementUrl.trim() : null;
		// A null list keeps the immutable empty default, which login then sends as the permission
		// set.
		if(permissions != null){
			this.permissions = permissions;
		}	
		
		// Build and cache keyhash to be used
		this.keyHash = computeKeyHash();	
		
		// computeKeyHash returns null on failure, in which case this log line prints "null" in the
		// brackets.
		if(this.showKeyHash){
			Log.i("Unity", APP_TAG + " Computed keyHash: [" + keyHash + "] "
					+ "Please register it at Facebook Developer Site to make your App work.");
		}		
		
		/* ################### Database + Open ################### */
		
		// Open database
		try {
			if (database.isOpen()) {
				database.close();
			}
		} catch (Exception e) {
		}
		// The database stays open for the life of the instance, until closeDatabase is called. The
		// constructor is the only place it is opened.
		database = dbHelper.getWritableDatabase();
		
		/* ################### Ui Thread ################### */
		
		// Continue on the Ui thread
		this.activity.runOnUiThread(new InitRunnable(this));	
	}

	/**
	 * Indicates whether the authentication has failed or not.
	 * 
	 * @return true if the authentication has failed; otherwise, false.
	 */
	boolean isAuthFailed(){
		return this.authFailed;
	}
	
	/**
	 * Indicates whether the current session is logged in or not.
	 * @return true if the current session is logged in; otherwise, false.
	 */
	boolean isLoggedIn(){
		// An opened session with an empty token still counts as logged out. The same test decides
		// the early return in showAchievementDialog and showPhotoDialog.
		Session session = Session.getActiveSession();
		return (session != null && session.isOpened() 
				&& !PluginUtils.isEmpty(session.getAccessToken()));
	}
	
	/**
	 * Indicates whether the score has been fetched or not.
	 * 
	 * @return true if the score has been fetched; otherwise, false.
	 */
	boolean isScoresLoaded(){
		return this.scoresLoaded;
	}
	
	/**
	 * Query the current user's score.
	 * 
	 * @return The current user's score.
	 */
	int getUserScore(){
		return this.userScore;
	}
	
	/**
	 * Gets the Access Token of the current user.
	 * 
	 * @return The Access Token of the current user; Or an empty string when no session has been opened.
	 */
	String getAccessToken(){
		// Starts as "" so callers never get null, whether there is no session, the session is not
		// opened, or the token is null.
		String token = "";
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()){
			token = session.getAccessToken();
			if(token == null){
				token = "";
			}
		}
		return token;
	}
	
	/**
	 * Gets the generated AppAccessToken.
	 * 
	 * @return The generated AppAccessToken the last time; Or an empty string if not any.
	 */
	String getAppAccessToken(){
		// Maps an unfetched (null) app token to "". submitScore and submitAchievement fill
		// appAccessToken lazily.
		return (appAccessToken != null) ? appAccessToken : "";
	}
	
	/**
	 * Logs the current session in.
	 */
	final void login(){
		// loginPending blocks re-entry. A second call while it is set returns without effect, and
		// only the already-open branch below, or code outside this method, clears it.
		if(this.appId == null){ return; }
		if(this.loginPending){
			return;
		}
		this.loginPending = true;
				
		// Retrieve current session
		Session session = Session.getActiveSession();
		// The existing session is closed and its token information cleared first, so login always
		// starts a fresh authentication rather than reusing cached credentials. Removing
		// statusCallback stops the old session from reporting into this instance.
		if(session != null){
			session.closeAndClearTokenInformation();			
			if(statusCallback != null){
				session.removeCallback(statusCallback);
			}
		}
		
		// Check null or closed
		if(session == null || session.getState().isClosed()){
			// Create new session as the active session
			session = new Session.Builder(this.activity)
			.setApplicationId(this.appId)
			.build();
			// After closeAndClearTokenInformation the old session is closed, so this branch builds
			// a new Session for appId and makes it the active one.
			Session.setActiveSession(session);		
		}
		
		// Check opened
		if(!session.isOpened()){
			// Build open request
			Session.OpenRequest request = new Session.OpenRequest(this.activity);
			if (request != null) {
				request.setDefaultAudience(this.defaultAudience);
				request.setLoginBehavior(this.loginBehavior);
				request.setPermissions(this.permissions);
				request.setCallback(statusCallback);
				// The same request code lets handleActivityResult hand the returned activity
				// result to Session.onActivityResult.
				request.setRequestCode(PluginConstants.REQUEST_CODE);

				// These flags are reset before opening so that the status callback treats the
				// answer as a brand-new login.
				this.readPermissionsRequested = false;
				this.userLoaded = false;
				this.sessionRetried = false;
				this.authFailed = false;
				
				// Open for read
				session.openForRead(request);
			}
		} else{
			// The session is already open, so no request is sent and the re-entry guard is
			// released at once.
			this.loginPending = false;
		}
	}
	
	/**
	 * Logs the current session in, with publish permissions if requested.
	 */
	void loginWithPublish(){
		// Unlike login, this keeps an already open session and its token, and only builds a new
		// Session when there is none or it is closed.
		if(this.appId == null){ return; }
		
		if(this.loginPending){
			return;
		}
		this.loginPending = true;
				
		// Retrieve current session
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()){
			this.loginPending = false;						
		} else{
			session = Session.getActiveSession();
			if(session != null){
				if(statusCallback != null){
					session.removeCallback(statusCallback);
				}
			}
			
			if(session == null || session.getState().isClosed()){
				// Create new session as the active session
				session = new Session.Builder(this.activity)
				.setApplicationId(this.appId)
				.build();
				Session.setActiveSession(session);		
			}				
			
			// A publish-mode open happens only when a publish has been requested and
			// publishRequired was set in the constructor. Otherwise the session opens for read.
			boolean needPublish = false;		
			if(this.publishRequested){			
				needPublish = this.publishRequired;
			} else{			
				// With no pending publish request, publish_actions is removed from the shared
				// permissions list, so a read login does not ask for it. This changes the list
				// object passed to the constructor.
				if(this.permissions.contains("publish_actions")){
					this.permissions.remove("publish_actions");
				}
			}
			
			// The login is abandoned when the configured permissions are not all covered. See
			// hasRequiredPermissions for the two cases that fail.
			if(!hasRequiredPermissions(session)){
				this.loginPending = false;
				return;
			}
			
			if(!session.isOpened()){
				// Build open request
				Session.OpenRequest request = new Session.OpenRequest(this.activity);
				if (request != null) {
					request.setDefaultAudience(this.defaultAudience);
					request.setLoginBehavior(this.loginBehavior);
					request.setPermissions(this.permissions);
					request.setCallback(statusCallback);
					request.setRequestCode(PluginConstants.REQUEST_CODE);

					this.readPermissionsRequested = false;
					this.userLoaded = false;
					this.sessionRetried = false;
					this.authFailed = false;

					// openForPublish and openForRead take the same request. Only the mode differs,
					// chosen by needPublish above.
					if(needPublish){								
						// Open for write
						session.openForPublish(request);
					} else{								
						// Open for read
						session.openForRead(request);
					}
				}
			} else{
				// The session opened between the earlier check and here, so the guard is released
				// without sending a request.
				this.loginPending = false;
			}
		}						
	}
	
	/**
	 * Logs the current session out.
	 */
	void logout(){
		
		if(this.appId == null){ return; }
		
		// Every login, session and publish flag is reset, so the next login or permission request
		// starts from a clean state.
		this.readPermissionsRequested = false;
		this.userLoaded = false;
		this.sessionRetried = false;
		this.scoresLoaded = false;
		
		this.loginPending = false;
		this.sessionOpenPending = false;
		this.authFailed = false;
		
		this.publishPermissionsPending = false;
				
		// Clean session variables
		this.userScore = 0;
		// The cached user identity is cleared, so postStory, submitScore and fetchScores refuse to
		// run until a user is loaded again.
		this.userId = null;
		this.userName = null;
		this.currentUser = null;
		
		// Clear stored friends
		this.clearFriends();
		
		// Retrieve current session
		Session session = Session.getActiveSession();
		
		// The active session is closed, its token cleared, and the active session set to none.
		if(session != null){
			session.closeAndClearTokenInformation();			
			Session.setActiveSession(null);
		}
		
		// Create a new session and clear it as well
		session = new Session.Builder(this.activity).setApplicationId(this.appId).build();
		// A second session is built and cleared right away, so cached token information for this
		// app is wiped even when no session was active.
		if(session != null){			
			session.closeAndClearTokenInformation();	
			Session.setActiveSession(null);
		}		
	}
	
	/**
	 * Posts the score to Facebook Server.
	 * 
	 * @param score The score to be set.
	 */
	void postScore(int score){
		// Check if necessary permission granted.
		Session session = Session.getActiveSession();		
		// When an open session lacks the publish permissions, the score is parked in pendingScore
		// and beginSessionOpen starts a new permission request. Nothing is posted here. A second
		// call before that completes replaces the parked value. A closed or missing session skips
		// this check and goes on to post.
		if(session != null && session.isOpened()
				&& !this.hasAllPermissions(session)){
			this.pendingScore = score;
			this.beginSessionOpen(session);
			return;
		}
		
		// A non-empty scoreUrl sends the score through the server runnable. Otherwise it goes
		// straight to the Graph API.
		if(this.scoreUrl != null && this.scoreUrl.length() > 0){
			this.activity.runOnUiThread(new ServerScoreRunnable(this, score));
		} else{
			this.activity.runOnUiThread(new DirectScoreRunnable(this, score));
		}
	}
	
	/**
	 * Posts a Story to Self-Feed.
	 * 
	 * @param name Name attribute for the post
	 * @param caption Caption attribute for the post
	 * @param description Description attribute for the post
	 * @param link Link attribute for the post
	 * @param picture Picture attribute for the post
	 */	
	void postStory(String name, String caption, String description, 
			String link, String picture){
		
		// Needs the loaded user's id, because the story is only posted when the user beats the
		// friend picked from the friends table.
		if(this.userId == null){
			return;
		}
		
		// Story stuff
		// Extract friend with highest or lowest score
		// Compare current user score to friend score
		// Dispatch call on UI thread
		
		// Assume Fail
		boolean shouldPost = false;		
		
		// Highest or lowest score
		Integer score = null;
		// Decides the comparison direction. For example, with higher-wins, a userScore of 120
		// against a friend's 100 posts the story. With lower-wins, the user needs less than 100.
		// Equal scores never post.
		boolean highestWins = FacebookBridge.getInstance().isHigherScoreWins();
		
		// Find matching friend score
		ClosestFriend closestFriend = this.findClosestFriend();
		// findClosestFriend returns the best-scoring stored row. The table is then scanned again
		// to read that friend's score.
		if(closestFriend != null){
			String friendId = closestFriend.id;				
			// If the best row is the user's own row, or has no id, shouldPost stays false and
			// nothing is posted.
			if(friendId != null && !friendId.equals(this.userId)){
				if(database != null && database.isOpen()){
					String sql = "select * from friends";
					Cursor cursor = null;
					try{
						cursor = database.rawQuery(sql, null);
						if(cursor != null){
							while(cursor.moveToNext()){
								// Only rows whose id matches the chosen friend count. A null score
								// column is skipped, so score stays null.
								if(!friendId.equals(cursor.getString(cursor.getColumnIndex("id")))){
									continue;
								}
								if(!cursor.isNull(cursor.getColumnIndex("score"))){
									int currentScore = cursor.getInt(cursor.getColumnIndex("score"));
									score = new Integer(currentScore);											
									if(highestWins){
										if(this.userScore > currentScore){
											shouldPost = true;
										}
									} else{
										if(this.userScore < currentScore){
											shouldPost = true;
										}
									}									
								}
							}
						}						
					} catch(Exception e){						
					} finally{
						if ( cursor != null && !cursor.isClosed()){
				            cursor.close();
				        }
					}
				}
			}
		}			
		// Covers every no-post case: no friend, own row, closed database, query failure, or the
		// user not ahead.
		if(!shouldPost){
			return;
		}
		
		// Post story		
		String friendName = closestFriend.name;
		// Both names are required, because they replace the $fname and $mname placeholders below.
		if(friendName != null && this.userName != null){
			
			if(name != null){
				name = name.trim();				
			}
			
			if(caption != null){
				caption = caption.trim();				
			}
			
			// Placeholders are replaced only in description, link and picture. name and caption
			// are just trimmed. For example, "$mscore vs $fscore" with userScore 120 and friend
			// score 100 becomes "120 vs 100".
			if(description != null && description.length() > 0){
				description = description.trim()
						.replace("$fname", friendName).replace("$fscore", String.valueOf(score))
						.replace("$mname", this.userName).replace("$mscore", String.valueOf(this.userScore));
			}
			
			if(link != null && link.length() > 0){
				link = link.trim()
						.replace("$fname", friendName).replace("$fscore", String.valueOf(score))
						.replace("$mname", this.userName).replace("$mscore", String.valueOf(this.userScore));
			}
			
			if(picture != null && picture.length() > 0){
				picture = picture.trim()
						.replace("$fname", friendName).replace("$fscore", String.valueOf(score))
						.replace("$mname", this.userName).replace("$mscore", String.valueOf(this.userScore));
			}
			
			// The texts go in the order link, caption, name, description, picture, which differs
			// from the order of this method's parameters.
			this.activity.runOnUiThread(new FriendStoryRunnable(this, 
					link, caption, name, description, picture));
		}
		
	}
	
	/**
	 * Posts an Achievement to Server or Facebook.
	 * 
	 * @param achievementUrl The url of the achievement.
	 */
	void postAchievement(String achievementUrl){
		// A null URL is rejected here, so the submit helpers never see a null achievement from
		// this path.
		if(this.appId == null){ return; }
		if(achievementUrl == null){ return; }
		
		// Check if necessary permission granted.
		Session session = Session.getActiveSession();		
		// Same parking scheme as postScore: a missing publish permission stores the URL in
		// pendingAchievement and reopens the session instead of posting.
		if(session != null && session.isOpened()
				&& !this.hasAllPermissions(session)){
			this.pendingAchievement = achievementUrl;
			this.beginSessionOpen(session);
			return;
		}
		
		// A configured server URL sends through ServerAchievementRunnable. Otherwise
		// DirectAchievementRunnable posts to the Graph API.
		if(this.achievementUrl != null && this.achievementUrl.length() > 0){
			this.activity.runOnUiThread(new ServerAchievementRunnable(this, achievementUrl));
		} else{
			this.activity.runOnUiThread(new DirectAchievementRunnable(this, achievementUrl));
		}
	}
		
	/**
	 * Shows friend picker on UI thread.
	 */
	void showFriendPicker(){	
		if(this.appId == null){ return; }			
		this.activity.runOnUiThread(new FriendPickerRunnable(this));
	}
	
	/**
	 * Shows request dialog on UI thread.
	 */
	void showRequestDialog(){
		if(this.appId == null){ return; }
		this.activity.runOnUiThread(new RequestDialogRunnable(this));
	}
		
	/**
	 * Posts a message onto the wall of the current user.
	 * 
	 * @param message The message to put onto the wall.
	 */
	void postToWall(String message){
		// Only a null message is rejected. An empty one is still handed to WallPostRunnable.
		if(message == null){ return; }
		this.activity.runOnUiThread(new WallPostRunnable(this, message));
	}
	
	/**
	 * Posts the image to the current user's photo.
	 * 
	 * @param image The byte array of the raw image data.
	 * @param message The message to be posted along with the image.
	 */
	void postImage(byte[] image, String message){
		// Empty or missing image bytes are ignored without any error callback.
		if(this.appId == null){ return; }
		if(image == null || image.length == 0){ return; }
		
		if(message != null){
			message = message.trim();
		}
		
		// Without an opened session nothing happens and no error is reported.
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()){
			
			// When publish permissions are missing, the bytes and message are parked in pending
			// fields and the session is reopened. The upload is not attempted here.
			if(!this.hasAllPermissions(session)){
				this.pendingScreenshot = image;
				this.pendingScreenshotMessage = message;
				this.beginSessionOpen(session);
				return;
			}
			
			// Prepare result image
			final Bitmap bitmap =
					BitmapFactory.decodeByteArray(image, 0, image.length);
			// BitmapFactory returns null for undecodable bytes, which is reported to Unity as an
			// error code.
			if(bitmap == null){
				FacebookBridge.getInstance().onScreenshotError("FAILED_TO_CAPTURE_SCREEN");
				return;
			}
			
			// Submit image
			Request request = Request.newUploadPhotoRequest(session, 
					bitmap, new ScreenshotUploadCallback(this, bitmap, image, message));
			
			// Append the message
			Bundle params = request.getParameters();
			// The caption is attached only when it is non-empty. The upload request otherwise
			// carries just the photo.
			if(params != null){
				if(message != null && !message.equals("")){
					params.putString("message", message);
				}
			}
			
			// Execute request
			this.onRequestPrepared(request);
			// Runs asynchronously. ScreenshotUploadCallback receives the decoded bitmap, the
			// original bytes and the message, so it can report or retry with them.
			Request.executeBatchAsync(request);
		}		
	}
	
	/**
	 * Posts the image to the current user's photo album.
	 * 
	 * @param image The byte array of the raw image data.
	 * @param message The message to be posted along with the image.
	 */
	void postScreenshot(byte[] image, String message){
		
		// Mirrors postImage, but reports decode failure through onPhotoSendError and uses
		// ImageUploadCallback for the result.
		if(this.appId == null){ return; }
		if(image == null || image.length == 0){ return; }
		
		if(message != null){
			message = message.trim();
		}
		
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()){
			
			if(!this.hasAllPermissions(session)){
				this.pendingImage = image;
				this.pendingImageMessage = message;
				this.beginSessionOpen(session);
				return;
			}						
			
			// Prepare result image
			final Bitmap bitmap =
					BitmapFactory.decodeByteArray(image, 0, image.length);
			// Undecodable bytes are reported as FAILED_TO_CREATE_IMG_FROM_DATA.
			if(bitmap == null){
				FacebookBridge.getInstance().onPhotoSendError("FAILED_TO_CREATE_IMG_FROM_DATA");
				return;
			}
			
			// Submit image
			Request request = Request.newUploadPhotoRequest(session, 
					bitmap, new ImageUploadCallback(this, bitmap, image, message));
			
			// Append the messages
			Bundle params = request.getParameters();
			if(params != null){
				if(message != null && !message.equals("")){
					params.putString("message", message);
				}
			}
			
			// Execute request
			this.onRequestPrepared(request);
			Request.executeBatchAsync(request);
		}		
	}
	
	/**
	 * Shares the content using a dialog.
	 * 
	 * @param params The dialog params including caption, message, link, pictureUrl, name.
	 */
	void postShare(ShareDialogParams params){
		// A null params object is ignored. The object itself is also passed on, so the runnable
		// can keep it, for example as pendingShare.
		if(params == null){ return; }
		
		String link = (params.link != null) ? params.link.trim() : null;
		String message = (params.message != null) ? params.message.trim() : null;
		// Field names are remapped here: actionLabel becomes the caption and title becomes the
		// name.
		String caption = (params.actionLabel != null) ? params.actionLabel.trim() : null;
		String name = (params.title != null) ? params.title.trim() : null;
		String pictureUrl = (params.imageUrl != null) ? params.imageUrl.trim() : null;			

		this.activity.runOnUiThread(
				new ShareDialogRunnable(this, params, name, message, link, caption, pictureUrl));
	}
	
	/**
	 * Sends a Graph API request for the current session.
	 * 
	 * @param tag Trimmed, but not used for the request.
	 * @param httpMethod The http method: GET, POST or DELETE; anything else is sent as GET.
	 * @param graphPath The graph path of the request.
	 * @param parameters The parameters, each pair written as key=value and divided by the &.
	 * @param callback The callback receiving the response.
	 */
	void graphRequest(String tag, String httpMethod, String graphPath, 
			String parameters, Request.Callback callback){
		
		// Both a path and a callback are required. Without them no request is made and the
		// callback never runs.
		if(this.appId == null){ return; }
		if(graphPath == null || callback == null){return;}
		
		graphPath = graphPath.trim();
		if(parameters != null){
			parameters = parameters.trim();
		}
		if(tag != null){
			tag.trim();
		}
		// Method names are normalised: null or blank becomes GET, and case is ignored. For
		// example, " post " gives POST, while "PUT" falls through to GET.
		if(httpMethod == null){
			httpMethod = "GET";
		}
		httpMethod = httpMethod.trim();
		httpMethod = httpMethod.toUpperCase();
		if(httpMethod.length() == 0){
			httpMethod = "GET";
		}
		
		HttpMethod method = HttpMethod.GET;
		if(httpMethod.equals("GET")){
			method = HttpMethod.GET;
		} else if(httpMethod.equals("POST")){
			method = HttpMethod.POST;
		} else if(httpMethod.equals("DELETE")){
			method = HttpMethod.DELETE;
		} else{
			method = HttpMethod.GET;
		}
		
		Session session = Session.getActiveSession();		
		// With no opened session nothing is sent and the callback is never invoked.
		if(session != null && session.isOpened()){
			
			// Prepare the parameters
			Bundle params = new Bundle();
			
			if(parameters != null){
				// Parameters are parsed as key=value pairs split on "&". For example,
				// "fields=id,name&limit=5" gives fields="id,name" and limit="5". A pair with no
				// value, such as "limit=", is dropped. For "a=b=c" only "b" is kept as the value.
				String[] paramPairs = parameters.split("&");
				
				for(int i=0; i<paramPairs.length; i++){
					String[] pair = paramPairs[i].split("=");
					if(pair != null && pair.length > 1 ){
						params.putString(pair[0].trim(), pair[1].trim());
					}
				}
			}
						
			Request request = 
					new Request(session, graphPath, params, method, callback);
			
			// Execute request
			this.onRequestPrepared(request);
			Request.executeBatchAsync(request);
		}
	}
	
	/**
	 * Invites specific friends to use this app on dialog.
	 * 
	 * @param to The IDs of friends to invite, separated by comma.
	 * @param title The title of the invitation.
	 * @param message The message for sending to invitees.
	 * @param frictionless Whether the 'frictionless' mode should be applied or not.
	 */
	void inviteFriends(String to, String title, String message, boolean frictionless){			
		
		// An empty "to" makes the method pick recipients from the friends table itself.
		if(this.appId == null){ return; }
		
		// Retrieve non-app friends
		if(PluginUtils.isEmpty(to)){
			
			// The friend list can only come from the database, so a closed or missing one is
			// reported as FRIEND_INFO_NOT_FETCHED.
			if (this.database == null || !this.database.isOpen()) {
				FacebookBridge.getInstance().onInviteError("FRIEND_INFO_NOT_FETCHED");
				return;
			}
			
			to = "";
			// installed <= 0 picks friends without the app, at most 50 of them. Rows with empty
			// ids are skipped.
			String sql = "select * from friends where installed <= 0 limit 50";
			Cursor cursor = null;
			try{
				cursor = this.database.rawQuery(sql, null);
				if(cursor != null){
					StringBuffer toBuffer = new StringBuffer();					
					while(cursor.moveToNext()){
						String currentID = cursor.getString(cursor.getColumnIndex("id"));
						if(!PluginUtils.isEmpty(currentID)){
							toBuffer.append(currentID);
							toBuffer.append(",");
						}
					}
					to = toBuffer.toString();
				}				
			} catch(Exception e){				
			} finally{
				if ( cursor != null && !cursor.isClosed()){
		            cursor.close();
		        }
			}
			// Drops the comma added after the last id, so for example "1,2,3," becomes "1,2,3".
			if( to.length() > 0 && to.substring(to.length() - 1).equals(",")){
				to = to.substring(0, to.length() - 1);
			}
		}
		
		if(to != null){
			to = to.trim();			
		}
		// No recipients found, or only whitespace given, ends the call without a dialog or an
		// error.
		if(to == null || to.length() == 0){
			return;
		}		
		
		// Limit max friends
		String[] ids = to.split(",");
		// A caller-supplied list longer than 50 ids is cut to its first 50.
		if(ids.length > 50){
			to = "";
			for(int i=0; i<50; i++){
				to += ids[i];
				to += ",";
			}	
			
			if(to.length() > 0 && to.substring(to.length() - 1).equals(",")){
				to = to.substring(0, to.length() - 1);
			}
		}
		
		// The dialog takes "1" or "0" as strings, derived from the boolean.
		String frictionlessStr = "1";
		if(frictionless){
			frictionlessStr = "1";
		} else{
			frictionlessStr = "0";
		}
		// Empty title and message fall back to fixed English defaults.
		if(title == null || title.length() == 0){
			title = "Invite Friends";
		}
		if(message == null || message.length() == 0){
			message = "Come check out the great App I'm using!";
		}
		
		Bundle params = new Bundle();
		params.putString("to", to);
		params.putString("title", title);
		params.putString("message", message);
		params.putString("frictionless", frictionlessStr);
		// true marks this as an invite, so AppRequestDialogRunnable can tell it apart from a plain
		// request.
		this.sendDialog(true, params);		
	}	
	
	/**
	 * Sends requests to my friends.
	 * 
	 * @param to The IDs of friends to whom requests are sent, separated by comma.
	 * @param title The title of the request.
	 * @param message The message for sending to invitees.
	 * @param data The extra data associated with this request.
	 * @param frictionless Whether the 'frictionless' mode should be applied or not.
	 */
	void sendRequestToFriends(String to, String title, String message,
			String data, boolean frictionless){
		// Same flow as inviteFriends, but the fallback query takes any 50 stored friends whether
		// or not they have the app.
		if(this.appId == null){ return; }
		
		// Retrieve friends
		if(PluginUtils.isEmpty(to)){
			
			if (this.database == null || !this.database.isOpen()) {
				FacebookBridge.getInstance().onAppRequestError("FRIEND_INFO_NOT_FETCHED");
				return;
			}
			
			to = "";
			String sql = "select * from friends limit 50";
			Cursor cursor = null;
			try{
				cursor = this.database.rawQuery(sql, null);
				if(cursor != null){
					StringBuffer toBuffer = new StringBuffer();					
					while(cursor.moveToNext()){
						String currentID = cursor.getString(cursor.getColumnIndex("id"));
						if(!PluginUtils.isEmpty(currentID)){
							toBuffer.append(currentID);
							toBuffer.append(",");
						}
					}
					to = toBuffer.toString();
				}				
			} catch(Exception e){				
			} finally{
				if ( cursor != null && !cursor.isClosed()){
		            cursor.close();
		        }
			}
			if( to.length() > 0 && to.substring(to.length() - 1).equals(",")){
				to = to.substring(0, to.length() - 1);
			}
		}
		
		if(to != null){
			to = to.trim();			
		}
		if(to == null || to.length() == 0){
			return;
		}		
		
		// Limit max friends
		String[] ids = to.split(",");
		if(ids.length > 50){
			to = "";
			for(int i=0; i<50; i++){
				to += ids[i];
				to += ",";
			}	
			
			if(to.length() > 0 && to.substring(to.length() - 1).equals(",")){
				to = to.substring(0, to.length() - 1);
			}
		}
		
		String frictionlessStr = "1";
		if(frictionless){
			frictionlessStr = "1";
		} else{
			frictionlessStr = "0";
		}
		if(title == null || title.length() == 0){
			title = "Send Request";
		}
		// Unlike invites, an empty message is sent as "" rather than a default text.
		if(message == null || message.length() == 0){
			message = "";
		}
		
		Bundle params = new Bundle();
		params.putString("to", to);
		params.putString("title", title);
		params.putString("message", message);
		params.putString("frictionless", frictionlessStr);
		
		// data is parsed like a query string into a JSON object whose values are all strings. For
		// example, "level=3&mode=hard" gives {"level":"3","mode":"hard"}. A repeated key keeps its
		// last value, and pairs with no value are skipped.
		if(data != null && data.length() > 0){
			JSONObject dataObj = new JSONObject();
			String[] pairs = data.split("&");
			for(int i=0; i<pairs.length; i++){
				String pair = pairs[i];
				if(pair == null){continue;}
				String[] keyValue = pair.split("=");
				if(keyValue == null || keyValue.length <= 1){
					continue;
				}
				String key = keyValue[0];
				String value = keyValue[1];
				try {
					dataObj.put(key, value);
				} catch (JSONException e) {
				}
			}
			// The data parameter is added only if at least one pair survived parsing.
			if(dataObj.length() > 0){
				params.putString("data", dataObj.toString());
			}
		}		
		
		// false marks a plain request rather than an invite in AppRequestDialogRunnable.
		this.sendDialog(false, params);		
	}	
	
	/**
	 * Tags the specific photo.
	 * 
	 * @param photo The photo id to be tagged.
	 * @param xPoint The shift in x direction since the top left corner
	 * @param yPoint The shift in y direction since the top left corner
	 */
	void tagPhoto(String photo, int xPoint, int yPoint){
		// Coordinates are passed through unchecked. Only a null photo id is rejected.
		if(photo == null){
			return;
		}
		
		// Tag on the Ui thread
		this.activity.runOnUiThread(new TagPhotoRunnable(this, photo, xPoint, yPoint));
	}
	
	/**
	 * Shows the invite dialog on the Ui thread.
	 */
	void showInviteDialog(){
		if(this.appId == null){ return; }
		this.activity.runOnUiThread(new InviteDialogRunnable(this));
	}
	
	/**
	 * Reports the friends that match the where clause, on the Ui Thread.
	 * 
	 * @param whereClause The where clause of the friends query, e.g. "active = 1".
	 */
	void showFeed(String whereClause){
		
		// Ui Thread
		this.activity.runOnUiThread(new FeedDialogRunnable(this, whereClause));
	}
	
	/**
	 * Shows a share link dialog on the Ui Thread.
	 * 
	 * @param url The web URL to share out.
	 */
	void shareLink(String url){		
		// The trimmed URL is kept in pendingLink, so postPendingLink can send the same link again
		// later.
		if(url == null || url.trim().length() == 0){ return; }		
		url = url.trim();		
		this.pendingLink = url;		
		
		// Ui Thread
		this.activity.runOnUiThread(new ShareLinkRunnable(this, url));
	}
	
	/**
	 * Posts the pending link.
	 */
	void postPendingLink(){
		// Does nothing until shareLink has stored a link. pendingLink is not cleared here.
		if(this.pendingLink == null){ return; }
		String url = this.pendingLink;
		this.activity.runOnUiThread(new PendingLinkRunnable(this, url));
	}
	
	/**
	 * Sends a friend request to a friend id.
	 * 
	 * @param to The friend id to send request.
	 */
	void sendFriendRequest(String to){
		// PluginUtils.isEmpty decides rejection, and the id is trimmed only after that check.
		if(PluginUtils.isEmpty(to)){			
			return;
		}		
		to = to.trim();
		
		// Do it on ui thread
		this.activity.runOnUiThread(new FriendRequestRunnable(this, to));
	}
	
	/**
	 * Closes any opened dialog.
	 */
	void closeDialog(){
		this.activity.runOnUiThread(new CloseDialogRunnable(this));
	}
	
	/**
	 * Opens the friend picker on the Ui thread when logged in.
	 */
	void showAchievementDialog(boolean multiSelect, boolean frictionless, 
			int min, int max){		
		// Returns without any callback when logged out, unlike showPhotoDialog, which reports an
		// error code.
		if(!this.isLoggedIn()){			
			return;
		}
		
		this.activity.runOnUiThread(new AchievementDialogRunnable(this, multiSelect, 
				frictionless, min, max));
	}
	
	/**
	 * Shows the dialog of a photo, requesting the "user_photos" permission first if not granted.
	 * 
	 * @param photoId The photo id.
	 * @param targetUserId The user id.
	 * @param x The x position of the tag.
	 * @param y The y position of the tag.
	 */
	void showPhotoDialog(String photoId, String targetUserId, int x, int y){
		
		// Every failure is reported through onOpenGraphResult, echoing the caller's arguments with
		// a reason code.
		if(!this.isLoggedIn()){			
			FacebookBridge.getInstance().onOpenGraphResult(photoId, targetUserId, x, y,
					"USER_NOT_LOGGED_IN");			
			return;
		}
		
		if(photoId == null || photoId.trim().length() == 0){			 
			FacebookBridge.getInstance().onOpenGraphResult(photoId, targetUserId, x, y,
					"INVALID_PHOTO_ID");			
			return;
		}
		
		if(targetUserId == null || targetUserId.trim().length() == 0){
			FacebookBridge.getInstance().onOpenGraphResult(photoId, targetUserId, x, y,
					"INVALID_USER_ID");
			return;
		}
		
		String fPhotoId = photoId.trim();
		String fUserId = targetUserId.trim();
		// The permission is checked against the active session's granted list. See hasPermission.
		boolean hasPhotos = this.hasPermission("user_photos");
		if(!hasPhotos){
			// Keep the params until the permission is granted
			if(this.pendingPhotoParams.size() > 0){
				// pendingPhotoParams always holds exactly four strings in the order photo id, user
				// id, x, y. It is cleared first, so a newer call replaces an older pending one.
				// The ids are stored untrimmed.
				this.pendingPhotoParams.clear();
			}
			this.pendingPhotoParams.add(photoId);
			this.pendingPhotoParams.add(targetUserId);
			this.pendingPhotoParams.add(String.valueOf(x));
			this.pendingPhotoParams.add(String.valueOf(y));
			List<String> requested = new ArrayList<String>();
			if(!hasPhotos){
				requested.add("user_photos");
			}
			// The dialog is not shown in this call. Whatever handles the permission result has to
			// read pendingPhotoParams to continue.
			this.requestPermissions(requested);
			return;
		}
		
		this.activity.runOnUiThread(new PhotoDialogRunnable(this, fUserId, x, y, fPhotoId));
	}

	/**
	 * Handles the activity result.
	 * 
	 * @param requestCode The request code.
	 * @param resultCode The result code.
	 * @param data The data.
	 * 
	 * @return true if the result has been handled; otherwise, false.
	 */
	boolean handleActivityResult(int requestCode, int resultCode,
			Intent data){
		
		// Session
		boolean result = false;
		// A result tagged by the friend picker makes Unity receive the bridge's current friend
		// list before the session sees the result.
		if(data != null){
		    String caller = data.getStringExtra(PluginConstants.META_SOURCE_KEY);
            if (caller != null && caller.equalsIgnoreCase("FriendPickerActivity")) {            	
            	FacebookBridge.getInstance().onFriendListLoaded(
            			FacebookBridge.getInstance().getFriendList());
		    }
		}
		
		Session session = Session.getActiveSession();
		if(session != null){		 
			// Only the active session is given the result. With no session the method returns
			// false.
			result = session.onActivityResult(activity, requestCode, resultCode, data);
		}
		
		return result;
	}	
	
	/**
	 * Request a list of permissions.
	 * 
	 * @param permissions The permission list requested.
	 */
	void requestPermissions(List<String> permissions){
		// The list is handed over as is, and the runnable on the UI thread does the request.
		this.activity.runOnUiThread(new PermissionsRequestRunnable(this, permissions));
	}
	
	/**
	 * Posts a story on the Ui Thread.
	 * 
	 * @param callback The params of the story.
	 */
	void postStory(RequestCallback callback){
		
		// The open-graph fields are read from the callback object before the session check.
		if(callback == null){ return; }
		
		// Params
		String url = callback.url;
		String postGraphType = callback.postGraphType;
		String graphObjectAction = callback.graphObjectAction;
		String objectPropertyKey = callback.objectPropertyKey;
		String objectPropertyValue = callback.objectPropertyValue;
		String actionType = callback.actionType;
		String actionPropertyKey = callback.actionPropertyKey;
		
		// Validate
		Session session = Session.getActiveSession();
		// Not logged in is reported through onShareError, and nothing is posted.
		if(session == null || !session.isOpened()){
			FacebookBridge.getInstance().onShareError("USER_NOT_LOGGED_IN");
			return;
		}
		
		// Refine with no null value
		if(url != null){
			// Each field below is trimmed, and null becomes "", so OpenGraphStoryRunnable never
			// gets a null string.
			url = url.trim();
		} else{
			url = "";
		}
		if(postGraphType != null){
			postGraphType = postGraphType.trim();			
		} else{
			postGraphType = "";
		}
		if(graphObjectAction != null){
			graphObjectAction = graphObjectAction.trim();
		} else{
			graphObjectAction = "";
		}
		if(objectPropertyKey != null){
			objectPropertyKey = objectPropertyKey.trim();
		} else{
			objectPropertyKey = "";
		}
		
		if(objectPropertyValue != null){
			objectPropertyValue = objectPropertyValue.trim();
		} else{
			objectPropertyValue = "";
		}
		
		if(actionType != null){
			actionType = actionType.trim();
		} else{
			actionType = "";
		}
		
		if(actionPropertyKey != null){
			actionPropertyKey = actionPropertyKey.trim();
		} else{
			actionPropertyKey = "";
		}
		
		// Launch on UI thread		
		this.activity.runOnUiThread(new OpenGraphStoryRunnable(this, 
				url, postGraphType, graphObjectAction, 
				objectPropertyKey, objectPropertyValue, actionType, actionPropertyKey));
	}
	
	/**
	 * After this, every query method returns an empty result, since nothing here reopens the
	 * database.
	 */
	void closeDatabase(){
		if (this.database != null) {
			if (database.isOpen()) {				
				database.close();
			}
		}
	}
	
	/**
	 * Returns the "|||" and "^^^\n" text built by queryFriendsAsString, not JSON. ORDER BY and
	 * LIMIT are appended to the where clause, which works because that method places the clause
	 * right after " where ". For example, includeInactive false, higher-wins and limit 10 give
	 * "installed = 1 and active = 1 order by score desc limit 10".
	 */
	String getInstalledFriendsJson(boolean includeInactive, int limit) {
		// Prepare statement
		String whereClause = "installed = 1";
		StringBuffer whereBuffer = new StringBuffer(whereClause);
		if (!includeInactive) {			
			whereBuffer.append(" and active = 1");
		}		
		whereBuffer.append(" order by score");
		if (FacebookBridge.getInstance().isHigherScoreWins()) {
			whereBuffer.append(" desc");
		}		
		// A limit of zero or less adds no LIMIT, so all matching rows are returned.
		if(limit > 0){
			whereBuffer.append(" limit ");
			whereBuffer.append(limit);
		}
		whereClause = whereBuffer.toString();

		// Query
		return this.queryFriendsAsString(whereClause);
	}
	
	/**
	 * Queries the friend list for the current user.
	 * 
	 * @param includeInactive Whether to include the inactive users or not.
	 * @param limit The max count allowed.
	 */
	ArrayList<FriendInfo> queryFriendList(boolean includeInactive, int limit) {			
		// Builds the same where clause as getInstalledFriendsJson, but returns FriendInfo objects
		// instead of text.
		ArrayList<FriendInfo> friendList =
				new ArrayList<FriendInfo>();

		// Prepare statement
		String whereClause = "installed = 1";
		StringBuffer whereBuffer = new StringBuffer(whereClause);
		if (!includeInactive) {			
			whereBuffer.append(" and active = 1");
		}		
		whereBuffer.append(" order by score");
		if (FacebookBridge.getInstance().isHigherScoreWins()) {
			whereBuffer.append(" desc");
		}		
		if(limit > 0){
			whereBuffer.append(" limit ");
			whereBuffer.append(limit);
		}
		whereClause = whereBuffer.toString();
		
		// A closed database gives an empty list, never null.
		if (this.database == null || !this.database.isOpen()) {
			return friendList;
		}

		if (whereClause != null) {
			whereClause = whereClause.trim();
		}
		String sql = "select * from friends";
		if (whereClause != null && whereClause.length() > 0) {
			sql += " where " + whereClause;
		}		
		
		int counter = 0;
		Cursor cursor = null;		
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {					
					counter++;
					String id = cursor.getString(cursor.getColumnIndex("id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String picture = cursor.getString(cursor.getColumnIndex("picture"));										
					int score = cursor.getInt(cursor.getColumnIndex("score"));
					
					// FriendInfo Instance
					FriendInfo info = new FriendInfo();
					// index is the 1-based rank in the sorted order, so the first row returned has
					// index 1.
					info.index = counter;
					info.id = id;
					info.name = name;
					if(picture != null){
						// Pictures are stored URL-encoded by saveFriends and submitScoreToUser.
						// PluginUtils.decodePicture turns that stored text into picturePath.
						info.picturePath = PluginUtils.decodePicture(picture);
					}
					info.score = score;
					
					friendList.add(info);					
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return friendList;
	}

	/**
	 * Queries for non-app friends.
	 * 
	 * @param whereClause The where clause for the SQL expression.
	 */
	String queryNonAppFriends(String whereClause) {

		// Prepare statement
		if (whereClause != null) {
			// Only rows with role 0 are returned, which excludes the user's own row, stored with
			// role 1. The caller's clause is wrapped in parentheses, so an "or" inside it stays
			// under the role filter. For example, "installed = 0" becomes "role = 0 and (installed
			// = 0)".
			whereClause = whereClause.trim();
		}
		if (whereClause != null && whereClause.length() > 0) {
			whereClause = "role = 0 and (" + whereClause + ")";
		} else {
			whereClause = "role = 0";
		}

		// Query
		return this.queryFriendsAsString(whereClause);
	}

	/**
	 * Queries from the database.
	 * 
	 * @param whereClause The where clause for the SQL expression.
	 */
	String queryFriendsAsString(String whereClause) {
		// Returns "" when the database is closed or the query fails before any row is read.
		StringBuffer content = new StringBuffer();

		if (this.database == null || !this.database.isOpen()) {
			return content.toString();
		}

		if (whereClause != null) {
			whereClause = whereClause.trim();
		}
		String sql = "select * from friends";
		if (whereClause != null && whereClause.length() > 0) {
			sql += " where " + whereClause;
		}

		int counter = 0;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor != null) {
				// The total row count is read up front so the record separator can be left off
				// after the last row.
				final int count = cursor.getCount();
				while (cursor.moveToNext()) {
					counter++;
					
					// Retrieve each property
					String id = cursor.getString(cursor.getColumnIndex("id"));
					String username = cursor.getString(cursor.getColumnIndex("username"));
					String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
					String middle_name = cursor.getString(cursor.getColumnIndex("middle_name"));
					String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String gender = cursor.getString(cursor.getColumnIndex("gender"));
					String locale = cursor.getString(cursor.getColumnIndex("locale"));
					String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
					String link = cursor.getString(cursor.getColumnIndex("link"));
					String country = cursor.getString(cursor.getColumnIndex("country"));
					String state = cursor.getString(cursor.getColumnIndex("state"));
					String city = cursor.getString(cursor.getColumnIndex("city"));
					String email = cursor.getString(cursor.getColumnIndex("email"));
					int installed = cursor.getInt(cursor.getColumnIndex("installed"));
					String picture = cursor.getString(cursor.getColumnIndex("picture"));
					int score = cursor.getInt(cursor.getColumnIndex("score"));

					// Fields joined by "|||", records by "^^^\n"
					StringBuffer friendInfo = new StringBuffer();
					// Seventeen fields in a fixed order joined by "|||". Missing values appear as
					// the text "null", because the insert code stores String.valueOf results.
					friendInfo.append(id);
					friendInfo.append("|||");
					friendInfo.append(username);
					friendInfo.append("|||");
					friendInfo.append(first_name);
					friendInfo.append("|||");
					friendInfo.append(middle_name);
					friendInfo.append("|||");
					friendInfo.append(last_name);
					friendInfo.append("|||");
					friendInfo.append(name);
					friendInfo.append("|||");
					friendInfo.append(gender);
					friendInfo.append("|||");
					friendInfo.append(locale);
					friendInfo.append("|||");
					friendInfo.append(birthday);
					friendInfo.append("|||");
					friendInfo.append(link);
					friendInfo.append("|||");
					friendInfo.append(country);
					friendInfo.append("|||");
					friendInfo.append(state);
					friendInfo.append("|||");
					friendInfo.append(city);
					friendInfo.append("|||");
					friendInfo.append(email);
					friendInfo.append("|||");
					friendInfo.append(installed);
					friendInfo.append("|||");
					friendInfo.append(picture);
					friendInfo.append("|||");
					friendInfo.append(score);
					
					// Two rows give "row1^^^\nrow2", with no trailing separator.
					if(counter < count){
						friendInfo.append("^^^\n");
					}

					content.append(friendInfo);
						
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return content.toString();
	}

	/**
	 * Notifies a result.
	 * 
	 * @param resultCode The result code to notify.
	 * @param message The message to notify.
	 */
	void notifyResult(int resultCode, String message){
		// Launch on UI thread
		this.activity.runOnUiThread(new NotifyResultRunnable(this, resultCode, message));
	}
	
	/**
	 * Gets a comma-separated permission list <b>string</b>.
	 * @return The built permission list <b>string</b>. 
	 */
	String getPermissionsString(){
		// For example, granted ["email","user_photos"] gives "email,user_photos". No opened
		// session gives "".
		String result = "";
		Session session = Session.getActiveSession();
		
		if(session != null && session.isOpened()){
			StringBuffer buffer = new StringBuffer();
			
			for(int i=0; i<session.getPermissions().size(); i++){
				buffer.append(session.getPermissions().get(i));
				buffer.append(",");
			}
			
			result = buffer.toString();
			if( result.length() > 0 && result.substring(result.length() - 1).equals(",")){
				result = result.substring(0, result.length() - 1);
			}
		}
		
		return result;
	}

	/**
	 * Shows account picker on Ui thread.
	 */
	final void showAccountPicker() {
		// Only posts the runnable. No login check is made here.
		this.activity.runOnUiThread(new AccountPickerRunnable(this));
	}
	
	/**
	 * Forwards the exception message to the bridge.
	 * 
	 * @param exception The exception to return.
	 */
	void reportLoginError(Exception exception){		
		// Login failures go to the bridge's generic onError. A null exception is dropped.
		if(exception != null){
			FacebookBridge.getInstance().onError(exception.getMessage());
		}
	}
	
	/**
	 * Forwards the exception message to the bridge.
	 * 
	 * @param exception The exception to return.
	 */
	void reportPostError(Exception exception){
		if(exception != null){
			// Post failures are reported through the photo-send error channel.
			FacebookBridge.getInstance().onPhotoSendError(exception.getMessage());
		}
	}
	
	/**
	 * Forwards the exception message to the bridge.
	 * 
	 * @param exception The exception to return.
	 */
	void reportShareError(Exception exception){
			if(exception != null){
				// Share failures are reported through onFeedError.
				FacebookBridge.getInstance().onFeedError(exception.getMessage());
			}
	}
	
	/**
	 * Forwards the exception message to the bridge.
	 * 
	 * @param exception The exception to return.
	 */
	void reportUploadError(Exception exception){
		if(exception != null){
			// Upload failures are reported through onScreenshotError.
			FacebookBridge.getInstance().onScreenshotError(exception.getMessage());
		}
	}
	
	/**
	 * Forwards the exception message to the bridge as a score error.
	 * 
	 * @param exception The exception to return.
	 */
	void reportScoreError(Exception exception){
		if(exception != null){	
			// Only the exception message is forwarded, so an exception without a message sends
			// null.
			FacebookBridge.getInstance().onScoreError(exception.getMessage());
		}
	}
	
	/**
	 * Forwards the exception message to the bridge.
	 * 
	 * @param exception The exception to return.
	 */
	private void reportFetchError(Exception exception){
		if(exception != null){
			// Achievement failures end up in onAchievementError through this helper.
			FacebookBridge.getInstance().onAchievementError(exception.getMessage());
		}
	}
	
	/**
	 * Forwards the exception message to the bridge as an achievement error.
	 * 
	 * @param exception The exception to return.
	 */
	void reportAchievementError(Exception exception){
		// Delegates to reportFetchError, so achievement and fetch errors share one channel.
		this.reportFetchError(exception);
	}
	
	/**
	 * Has the same signature as the report* methods but drops the exception.
	 */
	void ignoreError(Exception exception){
		// Do nothing
	}
	
	/**
	 * Shows an inline settings dialog for the current user.
	 */
	final void showSettings(){
		this.activity.runOnUiThread(new SettingsRunnable(this));		
	}
	
	/**
	 * Shows the Facebook profile for the current user.
	 */
	void showProfile(){
		this.activity.runOnUiThread(new ProfileRunnable(this));
	}
	
	/**
	 * Indicates whether we have all required permissions.
	 * 
	 * @param session The current session.
	 * 
	 * @return true if all required permissions have been granted; otherwise, false.
	 */
	boolean hasRequiredPermissions(Session session){		
		// Fails when publishing is both required and requested but the configured list is empty.
		// It also fails when an open session lacks any configured permission. A closed or null
		// session passes the second test.
		if(publishRequired && publishRequested && 		
				Utility.isNullOrEmpty(this.permissions)){
			return false;
		}
		
		if(session != null && session.isOpened() && 
				!Utility.isSubset(this.permissions, session.getPermissions())){
			return false;
		}
	
		return true;
	}
	
	/**
	 * Indicates whether we have all publish permissions.
	 * 
	 * @param session The current session.
	 * 
	 * @return true if all publish permissions have been granted; otherwise, false.
	 */
	boolean hasAllPermissions(Session session){
		
		// Only an opened session can pass. Each granted permission is logged at debug level, then
		// the fixed publish set must be a subset of the granted ones.
		boolean hasAllPermissions = false;
		if(session != null && session.isOpened()){	
			
			for(int i=0;i<session.getPermissions().size();i++){
				Log.d("Unity", "session.getPermissions[" + i + "] : " + session.getPermissions().get(i));
			}			
			
			hasAllPermissions = 
					Utility.isSubset(PluginConstants.PUBLISH_PERMISSIONS, session.getPermissions());
		}	
		
		return hasAllPermissions;
	}		
	
	/**
	 * Begins to open FB session.
	 * 
	 * @param session The session to be opened.
	 */
	void beginSessionOpen(Session session){		
		// The flag is set before posting, so it is visible as soon as this returns. logout is the
		// only method shown that clears it.
		this.sessionOpenPending = true;
		this.activity.runOnUiThread(new SessionOpenRunnable(this, session));
	}

	/**
	 * Hands the opened session to SessionOpenedRunnable on the UI thread.
	 */
	void notifySessionOpened(Session session){
		this.activity.runOnUiThread(new SessionOpenedRunnable(this, session));
	}	
	
	/**
	 * Builds a form body from the pairs. For example, [("score","120"),("access_token","a b")]
	 * gives "score=120&access_token=a+b". Returns null for a null or empty list, and pairs with a
	 * null name or value are skipped.
	 */
	private String encodeParams(List<NameValuePair> paramList){
		
		if(paramList == null || paramList.size() == 0){ return null; }
		
		String encoded = "";
		
		for(int i=0; i<paramList.size(); i++){
			NameValuePair param = paramList.get(i);
			if(param == null){continue;}
			String key = param.getName();
			String value = param.getValue();
			if(key == null || value == null){continue;}
			
			try {
				
				String encodedKey = URLEncoder.encode(key, "utf-8");				
				String encodedValue = URLEncoder.encode(value, "utf-8");
				
				encoded += encodedKey + "=" + encodedValue;
				if(i < paramList.size() - 1){
					encoded += "&";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return encoded;
	}
	
	/**
	 * Blocking POST that returns the whole body as one string, with line breaks removed, or null
	 * on any exception.
	 */
	private String httpPost(String url, List<NameValuePair> paramList){
		
		String response = null;				
		HttpURLConnection connection = null;
		
		try {
			
			String paramEncoded = encodeParams(paramList);
			// Both timeouts come from PluginConstants, so waits are bounded on connect and on
			// read.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setReadTimeout(PluginConstants.SESSION_TIMEOUT_MS);
			connection.setConnectTimeout(PluginConstants.REQUEST_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);			
				
			connection.connect();
			
			// The encoded form is written after connect(). A null or empty body sends a POST with
			// no content.
			if(paramEncoded != null && paramEncoded.length() > 0){
				OutputStream output = connection.getOutputStream();
				if(output != null){
					
					output.write(paramEncoded.getBytes());
					output.flush();
					output.close();
				}
			}	
			
			InputStream responseStream = null;
			int rc = connection.getResponseCode();
			// For a status of 400 or above, the error stream is read instead, so the caller
			// receives the server's error body as text rather than null.
			if (rc >= HttpURLConnection.HTTP_BAD_REQUEST) {
				responseStream = connection.getErrorStream();
			} else {
				responseStream = connection.getInputStream();
			}				

			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();

			response = buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response;
	}
	
	/**
	 * Blocking GET with the same timeouts, error-stream handling and null-on-failure rule as
	 * httpPost.
	 */
	private String httpGet(String url){
		
		String response = null;			
		HttpURLConnection connection = null;
		
		try {
			
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setReadTimeout(PluginConstants.SESSION_TIMEOUT_MS);
			connection.setConnectTimeout(PluginConstants.REQUEST_TIMEOUT_MS);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			
			connection.connect();
		
			InputStream responseStream = null;
			int rc = connection.getResponseCode();
			if (rc >= HttpURLConnection.HTTP_BAD_REQUEST) {
				responseStream = connection.getErrorStream();
			} else {
				responseStream = connection.getInputStream();
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();

			response = buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response;
	}
	
	/**
	 * Fetches an app access token.
	 * 
	 * @return The fetched app access token; null if the response has no access_token pair.
	 */
	final String fetchAppAccessToken(){
		
		// Returns null at once when either the app id or the secret is missing or empty.
		String accessToken = null;
		if(this.appId == null || this.appId.equals("")){
			return accessToken;
		}
		if(this.appSecret == null || this.appSecret.equals("")){
			return accessToken;
		}
		
		String url = "https://graph.facebook.com/oauth/access_token?client_id=" + this.appId
				+ "&client_secret=" + this.appSecret + "&grant_type=client_credentials";
		
		String response = httpGet(url);
		
		if(response != null){
			// The response is read as key=value pairs joined by "&". For example,
			// "access_token=t1" returns "t1". A response without such a pair returns null.
			String[] tokens = response.split("&");					
			for(int i=0; i<tokens.length; i++){
				String[] keyAndValue = tokens[i].split("=");
				if(keyAndValue != null && keyAndValue.length > 1){
					if(keyAndValue[0].equalsIgnoreCase("access_token")){
						accessToken = keyAndValue[1].trim();
						return accessToken;
					}
				}
			}
		}	
		
		return accessToken;
	}
	
	/**
	 * Submits a score directly to Facebook Score Graph.
	 * 
	 * @param score The score to be submitted.
	 */
	String submitScore(final int score){
		
		// Score
		if(this.appAccessToken == null){
			// The app token is fetched lazily and cached. While fetching fails it stays null, so
			// every later call tries again.
			this.appAccessToken = fetchAppAccessToken();
		}
		if(this.appAccessToken == null){
			FacebookBridge.getInstance().onScoreError("Failed to get AppAccessToken.");
			return null;
		}
		
		// User Info
		if(this.userId == null){
			// Needs userId because the score is posted to that user's scores path.
			FacebookBridge.getInstance().onScoreError("User info is not yet fetched when posting a new score.");
			return null;
		}
		
		// Http Post
		String targetUrl = "https://graph.facebook.com/" + this.userId + "/scores";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String response = null;
		
		// Build params
		params.add(new BasicNameValuePair(
				"score", String.valueOf(score)));
		params.add(new BasicNameValuePair(
				"access_token", this.appAccessToken));		

		// Post param
		response = httpPost(targetUrl, params);
		
		if(response != null){
			// The submitted score is appended so callers can tell which value the reply belongs
			// to. For example, a reply "true" for score 120 becomes "true|||120".
			response += "|||" + String.valueOf(score);			
		}
		
		return response;
	}

	/**
	 * Submits a score to our server.
	 * 
	 * @param score The score to submit.
	 */
	String submitScoreToServer(int score) {
		
		// Returns null without reporting anything when the app id, server URL or user id is
		// missing.
		if(this.appId == null){ return null; }
		if(this.scoreUrl == null || this.scoreUrl.length() == 0){ return null; }

		// Http Post
		if(this.userId == null){
			return null;
		}
		
		// The checksum covers appId, score, userId, package name, key hash and timestamp, in that
		// order. The timestamp is sent so the server can rebuild the same text, but the key hash
		// is not sent.
		String extraInfo = (this.keyHash == null) ? "" : this.keyHash;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String checksumSource = appId + String.valueOf(score) + this.userId + this.activity.getPackageName() + extraInfo + timestamp;
		String checksum = PluginUtils.checksum(checksumSource);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String response = null;
		
		// Build params
		params.add(new BasicNameValuePair(
				"score", String.valueOf(score)));
		params.add(new BasicNameValuePair(
				"appid", this.appId));		
		params.add(new BasicNameValuePair(
				"userid", this.userId));
		params.add(new BasicNameValuePair(
				"timestamp", timestamp));
		params.add(new BasicNameValuePair(
				"checksum", checksum));
		params.add(new BasicNameValuePair(		
				"platform", "android"));
		
		// Post param
		response = httpPost(this.scoreUrl, params);		
		
		if(response != null){
			response += "|||" + String.valueOf(score);			
		}
		
		return response;
	}	

	/**
	 * Same token caching and user check as submitScore, but errors go to onAchievementError.
	 */
	final String submitAchievement(String achievementUrl) {
		
		if(this.appAccessToken == null){
			this.appAccessToken = fetchAppAccessToken();
		}
		if(this.appAccessToken == null){
			FacebookBridge.getInstance().onAchievementError("Failed to get AppAccessToken.");
			return null;
		}
		
		// User Info
		if(this.userId == null){
			FacebookBridge.getInstance().onAchievementError(
					"User info is not yet fetched when posting a new achievement.");
			return null;
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String response = null;
		
		// Build params
		params.add(new BasicNameValuePair(
				"achievement", String.valueOf(achievementUrl)));
		params.add(new BasicNameValuePair(
				"access_token", this.appAccessToken));
		
		// Post param
		String targetUrl = "https://graph.facebook.com/" + this.userId + "/achievements";
		response = httpPost(targetUrl, params);
		
		if(response != null){
			// The achievement URL is appended after "|||", matching the score replies.
			response += "|||" + String.valueOf(achievementUrl);			
		}
		
		return response;
	}
	
	final String submitAchievementUrl(String achievement){
		
		// Returns null silently for a missing app id, achievement, server URL or user id.
		if(this.appId == null){ return null; }
		if(achievement == null){ return null; }
		
		if(this.achievementUrl == null || this.achievementUrl.length() == 0){ return null; }

		// User Info
		if(this.userId == null){
			return null;
		}
		
		String extraInfo = (this.keyHash == null) ? "" : this.keyHash;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String checksumSource = appId + String.valueOf(achievement) + this.userId +
				this.activity.getPackageName() + extraInfo + timestamp;
		// The checksum is built from the raw achievement text, while the value posted below is its
		// URL-encoded form.
		String checksum = PluginUtils.checksum(checksumSource);
		
		String achievementEncoded = null;
		try {
			achievementEncoded = URLEncoder.encode(achievement, "utf-8");
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		// Verification
		if(achievementEncoded == null){
			return null;
		}
		
		// Http Post
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String response = null;
		
		// Build params
		params.add(new BasicNameValuePair(
				"achievement", achievementEncoded));
		params.add(new BasicNameValuePair(
				"appid", this.appId));		
		params.add(new BasicNameValuePair(
				"userid", this.userId));
		params.add(new BasicNameValuePair(
				"timestamp", timestamp));
		params.add(new BasicNameValuePair(
				"checksum", checksum));
		params.add(new BasicNameValuePair(		
				"platform", "android"));
		
		// Post param
		response = httpPost(this.achievementUrl, params);
		
		if(response != null){
			response += "|||" + String.valueOf(achievement);			
		}
		
		return response;
	}
	
	/**
	 * Saves the current user with the given score into the friends table.
	 * 
	 * @param score The score to be stored.
	 */
	private void submitScoreToUser(int score){
		
		// Needs the loaded GraphUser and an open database. Otherwise the user's row is not
		// written.
		if(this.currentUser == null || this.database == null || !this.database.isOpen()){
			return;
		}
		
		// Image
		String picture = "";
		String pictureUrl = null;	
		
		// The picture URL is taken from picture.data.url and stored URL-encoded. Any parsing
		// failure leaves picture as "".
		if(this.currentUser.getProperty("picture") != null){
			JSONObject jsonObj = (JSONObject) this.currentUser.getProperty("picture");
			if(jsonObj != null && jsonObj.has("data")){
				try {
					JSONObject dataObj = jsonObj.getJSONObject("data");
					if(dataObj != null && dataObj.has("url")){
						pictureUrl = dataObj.getString("url");
						if(pictureUrl != null){
							picture = pictureUrl;
							picture = URLEncoder.encode(picture, "utf-8");
						}								
					}						
				} catch (Exception e) {
					e.printStackTrace();
				}					
			}
		}				
		
		// A missing location leaves country, state and city null, which String.valueOf stores as
		// "null".
		GraphLocation location = this.currentUser.getLocation() == null ? null : this.currentUser.getLocation().getLocation();
		String country = null;
		String state = null;
		String city = null;
		if(location != null){
			country = location.getCountry();
			state = location.getState();
			city = location.getCity();
		}
		
		// Construct statement
		ContentValues cValues = new ContentValues();
		// id[text], username[text], first_name[text], middle_name[text], last_name[text],
		// name[text], gender[text], locale[text], birthday[date], link[url], country[text],
		// state[text], city[text], email[text], installed[Integer], picture[text], score[integer], 
		// active[Integer], role[Integer]		
		cValues.put("id", String.valueOf(this.currentUser.getId()));
		// Every text column goes through String.valueOf, so absent profile values are stored as
		// the text "null" rather than SQL NULL.
		cValues.put("username", String.valueOf(this.currentUser.getUsername()));
		cValues.put("first_name", String.valueOf(this.currentUser.getFirstName()));
		cValues.put("middle_name", String.valueOf(this.currentUser.getMiddleName()));
		cValues.put("last_name", String.valueOf(this.currentUser.getLastName()));
		cValues.put("name", String.valueOf(this.currentUser.getName()));
		cValues.put("gender", String.valueOf(this.currentUser.getProperty("gender")));
		cValues.put("locale", String.valueOf(this.currentUser.getProperty("locale")));
		cValues.put("birthday", String.valueOf(this.currentUser.getBirthday()));
		cValues.put("link", String.valueOf(this.currentUser.getLink()));
		cValues.put("country", String.valueOf(country));
		cValues.put("state", String.valueOf(state));
		cValues.put("city", String.valueOf(city));
		cValues.put("email", String.valueOf(this.currentUser.getProperty("email")));
		// installed 1, active 1 and role 1 mark the user's own row. Friend rows use role 0, which
		// queryNonAppFriends filters on.
		cValues.put("installed", new Integer(1));
		cValues.put("picture", String.valueOf(picture));
		cValues.put("score", new Integer(score));
		cValues.put("active", new Integer(1));
		cValues.put("role", new Integer(1));				
		
		// Upsert: the row keyed by id is updated, and inserted only when no row matched. Insert
		// failures are ignored.
		int rowsAffected = database.update("friends", cValues, "id=?",
				new String[] { String.valueOf(this.currentUser.getId()) });
		if(rowsAffected <= 0){
			try{
				database.insert("friends", null, cValues);
			} catch (Exception e){				
			}				
		}
	}
	
	/**
	 * Changes only the score of an existing self row. Unlike submitScoreToUser, it never inserts a
	 * missing row.
	 */
	private void updateSelfScore(int score){
		
		if(this.currentUser == null) {
			return;
		}
		
		if(this.database == null || !database.isOpen()) {
			return;
		}
		
		// Construct statement
		ContentValues cValues = new ContentValues();		
			
		cValues.put("score", new Integer(score));		
				
		database.update("friends", cValues, "id=?",
				new String[] { String.valueOf(this.currentUser.getId()) });		
	}
	
	/**
	 * Downloads the app's score list with the user's token, updates userScore for the user's own
	 * entry and writes every score to the friends table. It returns the entries flattened as
	 * "id|||name|||score" triples joined by "|||". For example, two entries give
	 * "1|||A|||50|||2|||B|||70".
	 */
	final String fetchScores(){
		
		StringBuffer buffer = new StringBuffer();	
		
		String response = null;
		
		if(PluginUtils.isEmpty(this.appId)){
			FacebookBridge.getInstance().onScoresFetchError("INVALID_APP_ID");
			return null;
		}
		
		if(PluginUtils.isEmpty(this.userId)){
			FacebookBridge.getInstance().onScoresFetchError("User info is not yet fetched when getting scores.");
			return null;
		}		
		
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()){			
			
			// No network returns null without an error callback. A closed session instead leaves
			// response null and returns "".
			if(!PluginUtils.isNetworkAvailable()){
				return null;
			}
			
			String accessToken = Session.getActiveSession().getAccessToken();				
			String url = "https://graph.facebook.com/" + this.appId + "/scores?access_token=" + accessToken;
			response = httpGet(url);			
		}
		
		if(response != null){
			try{
				JSONObject jsonObj = Util.parseJson(response);						
				
				if(jsonObj != null){
					
					JSONArray dataArray = jsonObj.getJSONArray("data");
					if(dataArray != null){
						for(int i=0; i<dataArray.length(); i++){
							JSONObject dataObj = dataArray.getJSONObject(i);
							if(dataObj != null){
								JSONObject userObj = dataObj.getJSONObject("user");
								if(userObj != null){
			
									String currentUserId = "";
									String currentUserName = "";
									if(userObj.has("id")){
										currentUserId = userObj.getString("id");
									}
									// userScore changes only for the user's own entry that carries
									// a score.
									if(currentUserId != null && currentUserId.equals(this.userId) && dataObj.has("score")){
										this.userScore = dataObj.getInt("score");
									}
									
									int score = 0;
									if(dataObj.has("score")){
										score = dataObj.getInt("score");
									}
									
									if(userObj.has("name")){
										currentUserName = userObj.getString("name");
										if(currentUserName == null){
											currentUserName = "";
										}
									}							
									
									if(currentUserId != null){
										if(this.database != null && this.database.isOpen()){
											
											// Save to db
											if(currentUserId.equals(this.userId)){
												// The user's own entry rewrites the whole self row
												// from currentUser. Other entries only get their
												// score updated.
												this.submitScoreToUser(score);											
											} else {
												
												// Construct statement
												ContentValues cValues = new ContentValues();											
													
												cValues.put("score", new Integer(score));
													
												int rowsAffected = this.database.update("friends", cValues, "id=?",
														new String[] { currentUserId });
												// A scorer missing from the table is inserted with
												// just id, name and score, as inactive (0) with role
												// 0.
												if(rowsAffected <= 0){												
													ContentValues newFriendValues = new ContentValues();
													
													newFriendValues.put("id", currentUserId);
													newFriendValues.put("name", currentUserName);												
													newFriendValues.put("score", new Integer(score));												
													
													newFriendValues.put("active", new Integer(0));
													newFriendValues.put("role", new Integer(0));				
													
													this.database.insert("friends", null, newFriendValues);												
												}											
											}
										}										
											
										buffer.append(currentUserId);
										buffer.append("|||");
										buffer.append(currentUserName);										
										buffer.append("|||");
										buffer.append(String.valueOf(score));
										
										if(i < dataArray.length() - 1){
											buffer.append("|||");
										}
									}
								}
							}
						}
					}
					
					// Set only after the data array was parsed without an exception.
					this.scoresLoaded = true;
				}
				
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Fetches the achievements of the app.
	 */
	final String fetchAchievements(){
				
		// Returns "id|||url|||type|||title" groups joined by "|||". The url and title are
		// URL-encoded, so a "|" inside them becomes %7C and cannot break the separator. The id and
		// type are not encoded.
		String achievementContent = "";
		
		if(this.appId == null || this.appId.equals("")){
			FacebookBridge.getInstance().onAchievementsFetchError("INVALID_APP_ID");
			return null;
		}		
		
		Session session = Session.getActiveSession();
		String response = null;
		
		if(session != null && session.isOpened()){			
			
			// Unlike fetchScores, lost connectivity is reported as NO_NETWORK_CONNECTIVITY.
			if(!PluginUtils.isNetworkAvailable()){				
				FacebookBridge.getInstance().onAchievementsFetchError("NO_NETWORK_CONNECTIVITY");
				return null;
			}
			
			String accessToken = Session.getActiveSession().getAccessToken();				
			String urlToLoad = "https://graph.facebook.com/" + this.appId + "/achievements?access_token=" + accessToken;
			response = httpGet(urlToLoad);
			
			// httpGet returns null on any connection failure, which is reported as
			// INVALID_RESPONSE.
			if(response == null){
				FacebookBridge.getInstance().onAchievementsFetchError("INVALID_RESPONSE");
				return null;
			}
			
			try{
				JSONObject jsonObj = Util.parseJson(response);						
				
				if(jsonObj != null){
					
					JSONArray dataArray = jsonObj.getJSONArray("data");
					if(dataArray != null){						
						for(int i=0; i<dataArray.length(); i++){
							JSONObject dataObj = dataArray.getJSONObject(i);
							if(dataObj != null){
								
								JSONObject achievementObj = dataObj.getJSONObject("achievement");
								if(achievementObj != null){
									
									String id = "";
									if(achievementObj.has("id")){
										id = achievementObj.getString("id");										
									}								
									
									String url = "";
									if(achievementObj.has("url")){
										url = achievementObj.getString("url");
										if(url != null){
											try {
												url = URLEncoder.encode(url, "utf-8");
											} catch (UnsupportedEncodingException e) {												
												e.printStackTrace();
											}
										}
									}
									
									String achievementType = "";
									if(achievementObj.has("type")){
										achievementType = achievementObj.getString("type");
									}
									
									String achievementTitle = "";
									if(achievementObj.has("title")){
										achievementTitle = achievementObj.getString("title");
										if(achievementTitle != null){
											try {
												achievementTitle = URLEncoder.encode(achievementTitle, "utf-8");
											} catch (UnsupportedEncodingException e) {												
												e.printStackTrace();
											}
										}
									}									
									
									// Attach to the string
									achievementContent += String.valueOf(id);
									achievementContent += "|||";
									achievementContent += String.valueOf(url);
									achievementContent += "|||";
									achievementContent += String.valueOf(achievementType);
									achievementContent += "|||";
									achievementContent += String.valueOf(achievementTitle);
									
									if(i < dataArray.length() - 1){
										achievementContent += "|||";
									}
								}
							}
						}
					}
				}
				
				return achievementContent;
			} catch(Exception e){				
				// Malformed JSON or a missing key is reported as UNEXPECTED_RESPONSE and returns
				// null, dropping partial results.
				FacebookBridge.getInstance().onAchievementsFetchError("UNEXPECTED_RESPONSE");
				e.printStackTrace();
				return null;
			}			
		}
		
		// Reached only without an opened session, which is reported the same way as a null
		// response.
		FacebookBridge.getInstance().onAchievementsFetchError("INVALID_RESPONSE");	
		return null;
	}
	
	private void sendDialog(boolean isInvite, Bundle params){
				
		// Invites and requests share one runnable, and isInvite tells them apart.
		activity.runOnUiThread(new AppRequestDialogRunnable(this, params, isInvite));
	}	
	
	final void submitScoreAsync(String to){
		
		// Needs a target and a loaded user id. Otherwise no score is sent.
		if(to == null){ return; }
		if(this.userId == null){ return; }
	
		this.activity.runOnUiThread(new FriendScoreRunnable(this, to));
	}
	
	final void showUserProfile(String userId){
		// Only null is rejected. The id is passed on untrimmed.
		if(userId == null){ return; }	
		this.activity.runOnUiThread(new UserProfileRunnable(this, userId));
	}
	
	/**
	 * Builds a common response back with code and a message associated with the code.
	 * 
	 * @param isSuccess Whether it is succeeded or not.
	 * @param httpCode The error code returned by Facebook.
	 * @param errorCode The error subcode.
	 * @param errorMessage The error message.
	 * 
	 * @return The re-packaged response to be used.
	 */
	private String buildResponse(boolean isSuccess, int httpCode, int errorCode, String errorMessage){
		if(errorMessage == null){
			errorMessage = "";
		}
		// For example, (false, 400, 0, "msg") becomes "0|||400|||0|||msg". A null message becomes
		// an empty last field.
		int isSuccessInt = isSuccess ? 1 : 0;
		String content = String.valueOf(isSuccessInt) + "|||" + 
				String.valueOf(httpCode) + "|||" + String.valueOf(errorCode) + 
				"|||" + errorMessage;
		return content;
	}
	
	/**
	 * Checks an access token with a /me call to Facebook and gets the error code and
	 * its associated message.
	 * 
	 * @param accessToken The access token to check.
	 * 
	 * @return The re-packaged response to be used.
	 */
	final String checkAccessToken(String accessToken){		
		
		// This method sets its own errorCode values: 1 for no response and 2 for an unparsable
		// body. Facebook's own code and subcode are copied when present.
		boolean isSuccess = false;
		int httpCode = 0;
		int errorCode = 0;
		String errorMessage = null;
		
		if(accessToken != null){
			
			String url = "https://graph.facebook.com/me?access_token=" + accessToken;
			String response = httpGet(url);			
			if(response == null){
				return this.buildResponse(isSuccess, httpCode, 1, "Failed to connect to facebook.");
			}
			
			try{
				JSONObject jsonObj = new JSONObject(response);
				// Any "error" object in the /me reply means failure. A reply without one counts as
				// success.
				if(jsonObj.has("error")){
					JSONObject errorObj = jsonObj.getJSONObject("error");
					if(errorObj != null){
						if(errorObj.has("code")){
							httpCode = errorObj.getInt("code");								
						}
						if(errorObj.has("error_subcode")){
							errorCode = errorObj.getInt("error_subcode");
						}
						if(errorObj.has("message")){
							errorMessage = errorObj.getString("message");
						}
					}
				} else{
					isSuccess = true;											
				}
			} catch(JSONException e){
				e.printStackTrace();		
				isSuccess = false;
				httpCode = 0;
				errorCode = 2;
				errorMessage = "Unexpected server response.";	
			}					
			
			return this.buildResponse(isSuccess, httpCode, errorCode, errorMessage);
		} else{
			// A null token is reported without any network call.
			return this.buildResponse(isSuccess, httpCode, errorCode, "No cached session found.");
		}
	}	
	
	/**
	 * Each signing certificate is SHA-digested and hex-encoded with HexUtils. The loop overwrites
	 * the result, so the last signature wins. Any failure returns null, and the server submit
	 * methods then use "" in the checksum.
	 */
	private String computeKeyHash(){
		
		String hash = null;
		
		PackageInfo packageInfo = null;
		try {
			packageInfo = this.activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// The hash of the last signature is kept
			for (Signature signature : packageInfo.signatures) {
				MessageDigest messagedigest = MessageDigest.getInstance("SHA");
				messagedigest.update(signature.toByteArray());
				hash = HexUtils.encode(messagedigest.digest());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return hash;
	}
	
	private boolean hasPermission(String permission){
		
		if(permission == null){
			return false;
		}
		
		// The name is trimmed, then must match a granted permission exactly. A closed session or a
		// null list always gives false.
		permission = permission.trim();	
		
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()){			
			List<String> permissionList = session.getPermissions();
			
			if(permissionList == null){				
				return false;
			} else{				
				if(permissionList.contains(permission)){											
					return true;
				}
			}									
			
		}
		
		return false;
	}
	
	/**
	 * Finds the friend with the best stored score.
	 * 
	 * @return The score's owner and his or her score.
	 */
	private ClosestFriend findClosestFriend(){
		
		// Highest or lowest score
		ClosestFriend closestFriend = null;
		
		// With higher-wins the search starts at 0, so only positive scores can be chosen. With
		// lower-wins it starts at the largest int and zero scores are skipped. For example, scores
		// 30, 0 and 50 under lower-wins pick 30. Ties keep the first row read, because the
		// comparisons are strict.
		int bestScore = 0;
		boolean highestWins = FacebookBridge.getInstance().isHigherScoreWins();
		if(!highestWins){
			bestScore = Integer.MAX_VALUE;
		}
		
		if (this.database == null || !this.database.isOpen()) {
			return closestFriend;
		}
		
		// Find matching friend score
		String sql = "select * from friends";
		Cursor cursor = null;
		try{
			cursor = database.rawQuery(sql, null);
			if(cursor != null){
				while(cursor.moveToNext()){
					String otherId = cursor.getString(cursor.getColumnIndex("id"));
					String otherName = cursor.getString(cursor.getColumnIndex("name"));				
					// The user's own row takes part too. postStory then declines to post when it
					// is chosen.
					if(!PluginUtils.isEmpty(otherId)){
						if(!cursor.isNull(cursor.getColumnIndex("score"))){
							int currentScore = cursor.getInt(cursor.getColumnIndex("score"));
							
							ClosestFriend candidate = new ClosestFriend(this);
							candidate.id = otherId;
							candidate.name = otherName;
							candidate.score = currentScore;										
								
							if(!highestWins){
								// Scores of 0 are skipped
								if(currentScore < bestScore && currentScore != 0){
									bestScore = currentScore;
									closestFriend = candidate;
								}							
							} else{
								if(candidate.score > bestScore){
									bestScore = currentScore;
									closestFriend = candidate;
								}
							}
						}
					}
				}
			}						
		} catch(Exception e){						
		} finally{
			if ( cursor != null && !cursor.isClosed()){
	            cursor.close();
	        }
		}
		
		return closestFriend;
	}	

	/**
	 * Saves a list of fetched friends to database separately.
	 * 
	 * @param friends The fetched friends.
	 */
	void saveFriends(List<GraphUser> friends){
					
		// Friends are written one by one, updating the row with the same id or inserting a new
		// one. The score column is never touched, so scores stored by fetchScores survive a friend
		// refresh.
		if (this.database == null || !this.database.isOpen()
				|| friends == null) {
			return;
		}
		
		// Save to db
		for (int i = 0; i < friends.size(); i++) {
			
			GraphUser friend = friends.get(i);
			if (friend != null) {

				// Image
				String picture = "";
				String pictureUrl = null;				
								
				if(friend.getProperty("picture") != null){
					JSONObject jsonObj = (JSONObject) friend.getProperty("picture");
					if(jsonObj != null && jsonObj.has("data")){
						try {
							JSONObject dataObj = jsonObj.getJSONObject("data");
							if(dataObj != null && dataObj.has("url")){
								pictureUrl = dataObj.getString("url");
								if(pictureUrl != null){
									picture = pictureUrl;
									picture = URLEncoder.encode(picture, "utf-8");
								}								
							}						
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
				}				
				
				int installed = 0;
				// The Graph "installed" property becomes 1 or 0, and a missing value counts as 0.
				Boolean installedBool = (Boolean) friend.getProperty("installed");
				if(installedBool != null){
					installed = installedBool ? 1 : 0;
				}				
				
				GraphLocation location = friend.getLocation() == null ? null : friend.getLocation().getLocation();
				String country = null;
				String state = null;
				String city = null;
				if(location != null){
					country = location.getCountry();
					state = location.getState();
					city = location.getCity();
				}
				
				// Construct statement
				ContentValues cValues = new ContentValues();
				// id[text], username[text], first_name[text], middle_name[text], last_name[text],
				// name[text], gender[text], locale[text], birthday[date], link[url], country[text],
				// state[text], city[text], email[text], installed[Integer], picture[text], 
				// active[Integer], role[Integer]
				
				cValues.put("id", String.valueOf(friend.getId()));
				cValues.put("username", String.valueOf(friend.getUsername()));
				cValues.put("first_name", String.valueOf(friend.getFirstName()));
				cValues.put("middle_name", String.valueOf(friend.getMiddleName()));
				cValues.put("last_name", String.valueOf(friend.getLastName()));
				cValues.put("name", String.valueOf(friend.getName()));
				cValues.put("gender", String.valueOf(friend.getProperty("gender")));
				cValues.put("locale", String.valueOf(friend.getProperty("locale")));
				cValues.put("birthday", String.valueOf(friend.getBirthday()));
				cValues.put("link", String.valueOf(friend.getLink()));
				cValues.put("country", String.valueOf(country));
				cValues.put("state", String.valueOf(state));
				cValues.put("city", String.valueOf(city));
				cValues.put("email", String.valueOf(friend.getProperty("email")));
				cValues.put("installed", new Integer(installed));
				cValues.put("picture", String.valueOf(picture));
				cValues.put("active", new Integer(1));
				cValues.put("role", new Integer(0));				
				
				// Same upsert as submitScoreToUser, with active 1 and role 0 for every friend
				// written here.
				int rowsAffected = database.update("friends", cValues, "id=?",
						new String[] { String.valueOf(friend.getId()) });
				if(rowsAffected <= 0){
					try{
						database.insert("friends", null, cValues);
					} catch (Exception e){				
					}				
				}
			}
		}
	}
	
	/**
	 * Deletes every row, including the user's own, which logout relies on to reset the cache.
	 */
	final void clearFriends(){
		if (this.database != null && this.database.isOpen()) {
			this.database.delete("friends", null, null);
		}
	}
	
	/**
	 * Has an empty body. It is called right before each executeBatchAsync in this class, so code
	 * placed here runs for every such request.
	 */
	private void onRequestPrepared(Request req){		
		
	}
}
