/*
 * Checks the session life cycle of FacebookBridge: init with and without login, the login page and
 * its cancel, restoring a cached token, logout, closing the friends table, and a refused publish
 * request. Tests call the bridge directly or through UnityHost command lines, then read the
 * message codes UnityPlayer recorded and the bridge's session fields. The init helper fills the
 * bridge's thirteen arguments with fixed values and reads the secret from GraphApi's app record.
 */
package com.evvivan.u3d.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.Session;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.DialogPages;
import standins.GraphApi;
import standins.UnityHost;

/** Init, login, logout, tokens, closing the DB; every login hands its activity result over. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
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
		// Gives the first matching payload, or null when none was sent.
		for (String[] m : UnityPlayer.messages) if (m[1].equals(code)) return m[2];
		return null;
	}

	private static String app(String key) throws Exception {
		return GraphApi.data().getJSONObject("app").getString(key);
	}

	private void init(String appId, boolean loginOnInit, boolean restore) throws Exception {
		// Only appId, loginOnInit and the fourth argument vary between tests; the secret comes
		// from the Graph data.
		bridge.init(appId, app("secret"), loginOnInit, restore, false, false, false, false,
				false, true, true, "", "");
		// Lets init's queued work run before the test reads any results.
		UnityHost.pump();
	}

	@Test
	public void initAndLoginOpenSessionThenSendProfileAndSaveFriends() {
		UnityHost.initAndLogin();
		// The login code "a" comes before the profile "m".
		assertTrue(codes(), codes().startsWith("a m"));
		// id, username, first, middle, last and full name, gender, locale, birthday, link, country, state and
		// city (the location name split on its comma, as written), email, picture URL (encoded).
		assertEquals("100001|||ada.lovelace|||Ada|||King|||Lovelace|||Ada King Lovelace|||female|||en_GB|||12/10/1990|||"
				+ "https://www.facebook.com/ada.lovelace|||||| England|||London|||ada@example.com|||"
				+ "https%3A%2F%2Fgraph.facebook.com%2F100001%2Fpicture", payload("m"));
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
		// getUserName gives the session's access token, and getAccessToken gives text that
		// includes the granted user_friends.
		assertEquals(Session.getActiveSession().getAccessToken(), bridge.getUserName());
		assertTrue(bridge.getAccessToken().contains("user_friends"));
		// The app token is fetched by the score post.
		assertEquals("", bridge.getUserId());
		UnityHost.call("shareLink");
		UnityHost.call("loadLeaderboard 4200");
		assertTrue(DialogPages.answer());
		UnityHost.pump();
		// The app token is the app id, '|' and the secret, taken from the Graph app record.
		assertEquals(app("id") + "|" + app("secret"), bridge.getUserId());
	}

	@Test
	public void startSessionLogsOutAndClearsTokenAndFriends() {
		UnityHost.initAndLogin();
		// Called while logged in, it ends the session; pump lets the logout finish.
		bridge.startSession();
		UnityHost.pump();
		assertEquals("", bridge.getUserName());
		assertEquals("", bridge.getFriendInfo(""));
		assertNull(bridge.session.userId);
		assertNull(bridge.session.currentUser);
		assertFalse(bridge.session.isLoggedIn());
	}

	@Test
	public void closeSessionClosesTheFriendsTable() {
		UnityHost.initAndLogin();
		// Non-empty shows that login filled the table.
		assertFalse(bridge.getLeaderboardData(true, 0).isEmpty());
		bridge.closeSession();
		// After closeSession both reads return "" instead of throwing.
		assertEquals("", bridge.getLeaderboardData(true, 0));
		assertEquals("", bridge.getFriendInfo(""));
	}

	@Test
	public void loginBeforeInitOrAfterBlankAppIdIsNotInitialized() throws Exception {
		// Before init, reported under "b".
		bridge.login();
		// A blank app id leaves the bridge without a session, so the second login is refused as
		// well.
		init("  ", true, true);
		bridge.login();
		UnityHost.pump();
		assertNull(bridge.session);
		assertFalse(DialogPages.answer());
		// Exactly two "b" messages and nothing else.
		assertEquals("b b", codes());
		assertEquals("Environment has not yet been initialized.", payload("b"));
	}

	@Test
	public void cancelledLoginPageReportsCancel() throws Exception {
		init(app("id"), false, false);
		bridge.login();
		UnityHost.pump();
		// Cancelling the login page leaves "c" as the only message and keeps no token.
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
		// Maps the old token to user 100001 again after the relaunch.
		GraphApi.data().getJSONObject("tokens").put(token, "100001");
		bridge = FacebookBridge.getInstance();
		// Here loginOnInit is false and the fourth argument is true; the session opens from the
		// cached token with no page.
		init(app("id"), false, true);
		assertFalse(DialogPages.answer());
		assertTrue(codes(), codes().startsWith("a m"));
		assertEquals(token, bridge.getUserName());
	}

	/** Posting logged out asks for publish_actions after the login page: refusing it must not open the session again. */
	@Test
	public void refusedPublishIsNotAskedAgain() throws Exception {
		init(app("id"), false, false);
		// Logged out, the post brings up the login page, which is answered, then the publish page,
		// which is cancelled.
		UnityHost.call("postScreenshot png hi");
		assertTrue(DialogPages.answer());
		UnityHost.pump();
		assertTrue(DialogPages.cancel());
		UnityHost.pump();
		// No further page appears after the refusal.
		assertFalse(DialogPages.answer());
		// One "a" shows that the session was not opened again; one "i" is the post's error.
		assertEquals(codes(), 1, count("a"));
		assertEquals(codes(), 1, count("i"));
	}
}
