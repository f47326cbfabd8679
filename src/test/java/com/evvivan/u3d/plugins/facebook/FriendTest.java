/*
 * Robolectric tests drive the plug-in through UnityHost text commands and check two results. One
 * is the messages sent to UnityPlayer, read back as code:payload lines; the other is the records
 * GraphApi.data() keeps of requests, photos and friends. Each test starts from UnityHost.launch,
 * and most log in first. Each "page" command answers or cancels whatever the previous command
 * opened, so every assertion sees only the messages of one exchange.
 */
package com.evvivan.u3d.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.GraphApi;
import standins.UnityHost;

/** Invites, app requests, the friend picker, permissions, photo tags, friends fetch. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	/**
	 * Init command that leaves the user logged out, for the branches that need no session.
	 */
	private static final String INIT_NO_LOGIN =
			"init $appId $appSecret false false false false false false false true true \"\" \"\"";

	@Before
	public void setUp() {
		UnityHost.launch();
	}

	/** The messages since the last call, as "code:payload" lines. */
	private static String said() {
		StringBuilder b = new StringBuilder();
		// Read and cleared under the list's lock, so a message added in between is neither lost
		// nor read twice.
		synchronized (UnityPlayer.messages) {
			// Entries 1 and 2 of each message become the code and the payload; entry 0 is not
			// shown.
			for (String[] m : UnityPlayer.messages) b.append(m[1]).append(':').append(m[2]).append('\n');
			UnityPlayer.messages.clear();
		}
		return b.toString();
	}

	private static void login() {
		UnityHost.initAndLogin();
		// Drops the login messages so each test sees only its own.
		said();
	}

	private static JSONObject lastRequest() throws Exception {
		JSONArray requests = GraphApi.data().getJSONArray("requests");
		// The last stored request is the one the latest command sent.
		return requests.getJSONObject(requests.length() - 1);
	}

	private static void seedPhoto() throws Exception {
		// Photo 555 with an empty tags array, for the tag tests to add to.
		GraphApi.data().getJSONArray("photos").put(new JSONObject().put("id", "555").put("tags", new JSONArray()));
	}

	@Test
	public void inviteGoesToNonAppFriendsWithDefaults() throws Exception {
		login();
		// Empty ids, title and message: the recipients default to 100005 and 100006, and the title
		// and message take their default texts.
		UnityHost.call("sendRequest \"\" \"\" \"\" true");
		UnityHost.call("page answer");
		assertEquals("v:\n", said());
		JSONObject request = lastRequest();
		assertEquals("[\"100005\",\"100006\"]", request.getJSONArray("to").toString());
		assertEquals("Invite Friends", request.getString("title"));
		assertEquals("Come check out the great App I'm using!", request.getString("message"));
	}

	@Test
	public void appRequestGoesToGivenIdsElseFriends() throws Exception {
		login();
		// In a=1&b&c=3 the pair without a value, b, is dropped from the data JSON.
		UnityHost.call("sendAppRequest 100003 t m a=1&b&c=3 false");
		UnityHost.call("page answer");
		assertEquals("z:\n", said());
		assertEquals("[\"100003\"]", lastRequest().getJSONArray("to").toString());
		assertEquals("{\"a\":\"1\",\"c\":\"3\"}", lastRequest().getString("data"));

		// Empty ids send the request to all five friends, under the default title.
		UnityHost.call("sendAppRequest \"\" \"\" m \"\" false");
		UnityHost.call("page answer");
		assertEquals("z:\n", said());
		assertEquals(5, lastRequest().getJSONArray("to").length());
		assertEquals("Send Request", lastRequest().getString("title"));
	}

	@Test
	public void requestsAreCappedAtFifty() throws Exception {
		login();
		StringBuilder ids = new StringBuilder("1");
		// Ids 1 to 60. Both request kinds keep the first 50, so the last recipient is "50".
		for (int i = 2; i <= 60; i++) ids.append(',').append(i);
		UnityHost.call("sendRequest " + ids + " t m false");
		UnityHost.call("page answer");
		UnityHost.call("sendAppRequest " + ids + " t m \"\" false");
		UnityHost.call("page answer");
		assertEquals("v:\nz:\n", said());
		JSONArray requests = GraphApi.data().getJSONArray("requests");
		for (int i = 0; i < 2; i++) {
			JSONArray to = requests.getJSONObject(i).getJSONArray("to");
			assertEquals(50, to.length());
			assertEquals("50", to.getString(49));
		}
	}

	@Test
	public void loggedOutInviteIsSentAfterLoginAndFriendsFetch() throws Exception {
		UnityHost.call(INIT_NO_LOGIN);
		// Logged out, the first page answer completes a login, after which a p: message appears;
		// the second answers the invite dialog.
		UnityHost.call("sendRequest \"\" t m false");
		UnityHost.call("page answer");
		assertTrue(said().contains("\np:"));
		UnityHost.call("page answer");
		assertEquals("v:\n", said());
		assertEquals("[\"100005\",\"100006\"]", lastRequest().getJSONArray("to").toString());
	}

	@Test
	public void requestErrors() throws Exception {
		login();
		UnityHost.call("sendRequest \"\" t m false");
		UnityHost.call("page cancel");
		UnityHost.call("sendAppRequest 100002 t m \"\" false");
		UnityHost.call("page cancel");
		// Cancelling each dialog sends DIALOG_CANCELLED_BY_USER under that request's own code.
		assertEquals("w:DIALOG_CANCELLED_BY_USER\na1:DIALOG_CANCELLED_BY_USER\n", said());
		// No friends table to read the recipients from.
		UnityHost.call("closeSession");
		UnityHost.call("sendRequest \"\" t m false");
		UnityHost.call("sendAppRequest \"\" t m \"\" false");
		assertEquals("w:FRIEND_INFO_NOT_FETCHED\na1:FRIEND_INFO_NOT_FETCHED\n", said());
	}

	@Test
	public void friendPickerReturnsThePickedIds() {
		login();
		UnityHost.call("showFriendPicker true 0 0");
		// Both picked ids come back in one payload joined by |||.
		UnityHost.call("pick 100002 100005");
		assertEquals("h1:100002|||100005\n", said());
		// Two picked where one at most is allowed: the screen stays; closing it returns none.
		UnityHost.call("showFriendPicker true 1 1");
		UnityHost.call("pick 100002 100005");
		assertEquals("", said());
		UnityHost.call("close");
		assertEquals("h1:\n", said());
	}

	@Test
	public void permissionsAreRequestedAndReported() {
		login();
		// Blank entries and surrounding spaces are dropped: " user_likes||| |||email " asks for
		// user_likes and email only.
		UnityHost.call("setFriendIds \" user_likes||| |||email \"");
		UnityHost.call("page answer");
		assertEquals("f1:user_likes|||email\n", said());
		// A publish permission takes the publish request and is reported the same way.
		UnityHost.call("setFriendIds publish_actions");
		UnityHost.call("page answer");
		assertEquals("f1:publish_actions\n", said());
	}

	@Test
	public void permissionRequestBranches() {
		UnityHost.call(INIT_NO_LOGIN);
		UnityHost.call("setFriendIds email");
		assertEquals("l1:email|||USER_NOT_LOGGED_IN\n", said());
		login();
		// A list made of just the separator holds no names and is refused before any request.
		UnityHost.call("setFriendIds \"|||\"");
		assertEquals("l1:|||INVALID_PERMISSIONS\n", said());
		// The first request stays open, so the second is refused as in progress.
		UnityHost.call("setFriendIds email");
		UnityHost.call("setFriendIds user_likes");
		assertEquals("l1:user_likes|||ANOTHER_OPERATON_IN_PROGRESS\n", said());
		// The session closes while the request is open.
		UnityHost.call("logoutUser");
		assertTrue(said().contains("l1:email|||SESSION_HAS_BEEN_INVALIDATED\n"));
	}

	@Test
	public void photoTagAsksForUserPhotosThenTags() throws Exception {
		seedPhoto();
		login();
		// Tagging first asks for user_photos, then posts the tag; the answer echoes photo, user, x
		// and y joined by |||.
		UnityHost.call("sendPickerRequest 555 100002 10 20");
		UnityHost.call("page answer");
		assertEquals("f1:user_photos\ni1:555|||100002|||10|||20\n", said());
		// GraphApi stored the tag on photo 555 with the posted params as strings.
		JSONObject tag = GraphApi.data().getJSONArray("photos").getJSONObject(0).getJSONArray("tags").getJSONObject(0);
		assertEquals("100002", tag.getString("tag_uid"));
		assertEquals("20", tag.getString("y"));
	}

	@Test
	public void sendMessageTagsThePlayer() throws Exception {
		seedPhoto();
		login();
		// With no user id given, the logged-in player, 100001, is tagged.
		UnityHost.call("sendMessage 555 3 4");
		UnityHost.call("page answer");
		assertEquals("f1:user_photos\ni1:555|||100001|||3|||4\n", said());
	}

	@Test
	public void photoTagErrors() throws Exception {
		UnityHost.call(INIT_NO_LOGIN);
		// Logged out, the error comes back at once with the four inputs and the reason.
		UnityHost.call("sendPickerRequest 555 100002 1 2");
		assertEquals("j1:555|||100002|||1|||2|||USER_NOT_LOGGED_IN\n", said());
		login();
		// A blank photo id and an empty user id are each refused before any request, with the
		// inputs echoed as given.
		UnityHost.call("sendPickerRequest \" \" 100002 1 2");
		UnityHost.call("sendPickerRequest 555 \"\" 1 2");
		assertEquals("j1: |||100002|||1|||2|||INVALID_PHOTO_ID\nj1:555||||||1|||2|||INVALID_USER_ID\n", said());
		// No such photo: the Graph error comes back the same way.
		UnityHost.call("sendPickerRequest 556 100002 1 2");
		UnityHost.call("page answer");
		// Only the prefix is checked, as the rest of the text comes from the Graph error.
		assertTrue(said().startsWith("f1:user_photos\nj1:556|||100002|||1|||2|||"));
	}

	@Test
	public void openFriendPickerFetchesFriends() throws Exception {
		UnityHost.call(INIT_NO_LOGIN);
		UnityHost.call("openFriendPicker");
		// Logged out, the picker is refused at once with no request.
		assertEquals("q:USER_NOT_LOGGED_IN\n", said());
		login();
		// A friend added after login appears in the answer, so opening the picker fetches the
		// friends again rather than reusing the table from login.
		GraphApi.data().getJSONArray("friends").put(new JSONObject().put("id", "100007").put("name", "Ada Byron"));
		UnityHost.call("openFriendPicker");
		String friends = said();
		assertTrue(friends.startsWith("p:100002|||"));
		// Fields the added friend lacks come back as the text null.
		assertTrue(friends.contains("\n100007|||null|||null|||null|||null|||Ada Byron|||"));
	}
}
