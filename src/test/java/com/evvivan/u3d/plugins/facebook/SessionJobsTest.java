package com.evvivan.u3d.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.DialogPages;
import standins.GraphApi;
import standins.UnityHost;

/** Jobs 1-3, 28-30: init, login, logout, tokens, activity results, closing the DB. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
	private FacebookBridge bridge;

	@Before
	public void setUp() {
		UnityHost.launch();
		bridge = FacebookBridge.getInstance();
	}

	/** Codes of the messages to the game, in order, e.g. "a m p". */
	private static String codes() {
		StringBuilder b = new StringBuilder();
		for (String[] m : UnityPlayer.messages) b.append(b.length() > 0 ? " " : "").append(m[1]);
		return b.toString();
	}

	private static int count(String code) {
		int n = 0;
		for (String[] m : UnityPlayer.messages) if (m[1].equals(code)) n++;
		return n;
	}

	private static String payload(String code) {
		for (String[] m : UnityPlayer.messages) if (m[1].equals(code)) return m[2];
		return null;
	}

	private static String app(String key) throws Exception {
		return GraphApi.data().getJSONObject("app").getString(key);
	}

	private void init(String appId, boolean loginOnInit, boolean restore) throws Exception {
		bridge.init(appId, app("secret"), loginOnInit, restore, false, false, false, false,
				false, true, true, "", "");
		UnityHost.pump();
	}

	@Test
	public void initAndLoginOpenSessionThenSendProfileAndSaveFriends() {
		UnityHost.initAndLogin();
		assertTrue(codes(), codes().startsWith("a m"));
		String[] profile = payload("m").split(FacebookBridge.FIELD_SEPARATOR_PATTERN, -1);
		assertEquals(15, profile.length);
		assertEquals("100001", profile[0]);
		FacebookSns sns = bridge.session;
		assertEquals("100001", sns.userId);
		assertEquals("Ada King Lovelace", sns.userName);
		assertEquals("100001", sns.currentUser.getId());
		String friends = bridge.getFriendInfo("");
		assertTrue(friends, friends.contains("100002|||") && friends.contains("100006|||"));
	}

	@Test
	public void tokensAfterLogin() throws Exception {
		UnityHost.initAndLogin();
		String token = bridge.getUserName();
		assertEquals(Session.getActiveSession().getAccessToken(), token);
		assertEquals("100001", GraphApi.data().getJSONObject("tokens").getString(token));
		assertTrue(bridge.getAccessToken().contains("user_friends"));
		// The app token is fetched only by the score and achievement posts.
		assertEquals("", bridge.getUserId());
	}

	@Test
	public void startSessionLogsOutAndClearsTokenAndFriends() {
		UnityHost.initAndLogin();
		bridge.startSession();
		UnityHost.pump();
		assertEquals("", bridge.getUserName());
		assertEquals("", bridge.getFriendInfo(""));
		assertNull(bridge.session.userId);
		assertNull(bridge.session.currentUser);
		assertFalse(bridge.session.isLoggedIn());
	}

	@Test
	public void loadProfilePictureHandsFriendPickerResultOver() throws Exception {
		init(app("id"), false, false);
		Parcel parcel = Parcel.obtain();
		parcel.writeValue(new Intent().putExtra(PluginConstants.META_SOURCE_KEY, "FriendPickerActivity"));
		String hex = HexUtils.encode(parcel.marshall());
		parcel.recycle();
		bridge.loadProfilePicture("7|||-1|||" + hex.toUpperCase());
		UnityHost.pump();
		assertEquals("h1", codes());
	}

	@Test
	public void closeSessionClosesTheFriendsTable() {
		UnityHost.initAndLogin();
		assertFalse(bridge.getLeaderboardData(true, 0).isEmpty());
		bridge.closeSession();
		assertEquals("", bridge.getLeaderboardData(true, 0));
		assertEquals("", bridge.getFriendInfo(""));
	}

	@Test
	public void loginBeforeInitOrAfterBlankAppIdIsNotInitialized() throws Exception {
		bridge.login();
		init("  ", true, true);
		bridge.login();
		UnityHost.pump();
		assertNull(bridge.session);
		assertFalse(DialogPages.answer());
		assertEquals("b b", codes());
		assertEquals("Environment has not yet been initialized.", payload("b"));
	}

	@Test
	public void cancelledLoginPageReportsCancel() throws Exception {
		init(app("id"), false, false);
		bridge.login();
		UnityHost.pump();
		assertTrue(DialogPages.cancel());
		UnityHost.pump();
		assertEquals("c", codes());
		assertEquals("", bridge.getUserName());
	}

	@Test
	public void initRestoresCachedSessionWithoutLoginPage() throws Exception {
		UnityHost.initAndLogin();
		String token = bridge.getUserName();
		// The game starts again; Facebook still knows the token.
		UnityHost.launch();
		GraphApi.data().getJSONObject("tokens").put(token, "100001");
		bridge = FacebookBridge.getInstance();
		init(app("id"), false, true);
		assertFalse(DialogPages.answer());
		assertTrue(codes(), codes().startsWith("a m"));
		assertEquals(token, bridge.getUserName());
	}

	@Test
	public void sessionLossHandsPendingPostToBridgeWhichReplaysItAfterLogin() throws Exception {
		UnityHost.initAndLogin();
		FacebookSns sns = bridge.session;
		// A publish request in flight ends with the session lost; the pending status goes to the bridge.
		sns.achievementsFetched = true;
		sns.pendingLink = "Hello from the game";
		sns.statusCallback.call(Session.getActiveSession(), SessionState.OPENED,
				new FacebookException("User logged in as different Facebook user."));
		assertEquals("Hello from the game", bridge.pendingMessage);
		UnityPlayer.messages.clear();
		UnityHost.pump();
		assertTrue(DialogPages.answer());
		UnityHost.pump();
		while (DialogPages.answer()) UnityHost.pump();
		assertTrue(codes(), codes().matches(".*\\ba\\b.*\\bx\\b.*"));
		assertNull(bridge.pendingMessage);
		assertTrue(GraphApi.data().getJSONArray("posts").toString().contains("Hello from the game"));
	}

	/** Posting after the login page asks for publish_actions: its answer must not open the session again. */
	private void screenshotWhileLoggedOut() throws Exception {
		init(app("id"), false, false);
		UnityHost.call("postScreenshot png hi");
		assertTrue(DialogPages.answer());
		UnityHost.pump();
	}

	@Test
	public void grantedPublishPostsPendingScreenshotOnce() throws Exception {
		screenshotWhileLoggedOut();
		assertTrue(DialogPages.answer());
		UnityHost.pump();
		assertEquals(codes(), 1, count("a"));
		assertEquals(codes(), 1, count("h"));
	}

	@Test
	public void refusedPublishIsNotAskedAgain() throws Exception {
		screenshotWhileLoggedOut();
		assertTrue(DialogPages.cancel());
		UnityHost.pump();
		assertFalse(DialogPages.answer());
		assertEquals(codes(), 1, count("a"));
		assertEquals(codes(), 1, count("i"));
	}
}
