/*
 * Drives the plug-in's posting commands through UnityHost text lines and checks two results: the
 * coded messages that UnityPlayer recorded for the game, and the records that GraphApi stored in
 * its photos, posts and actions lists. Each test starts from UnityHost.launch(). The post() helper
 * logs in, drops the login's messages and answers the publish permission page that DialogPages
 * shows, so a test sees only its own command's messages. Failure cases check that each command
 * reports on its own code and stores nothing. The last three tests cover refused rights, work
 * queued while logged out, and a post carried over a session loss.
 */
package com.evvivan.u3d.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standins.DialogPages;
import standins.GraphApi;
import standins.UnityHost;

/** Posting and sharing, from the game's call to its message, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
	@Before
	public void setUp() {
		UnityHost.launch();
	}

	/** The messages to the game since the last call, as "code:payload" lines (profile and friends left out). */
	private static String sent() {
		StringBuilder b = new StringBuilder();
		// Holds the same lock that UnitySendMessage takes, so no message can be added between the
		// read and the clear and then lost.
		synchronized (UnityPlayer.messages) {
			for (String[] m : UnityPlayer.messages) {
				// m[1] is the method name, used here as the message code, and m[2] is its payload;
				// for example {object, "h", ""} becomes "h:\n".
				if (!m[1].equals("m") && !m[1].equals("p")) b.append(m[1]).append(':').append(m[2]).append('\n');
			}
			// Clearing makes each call return only what arrived after the previous call.
			UnityPlayer.messages.clear();
		}
		return b.toString();
	}

	/** Logs in, then runs the line; the publish permission page that follows is answered. */
	private static void post(String line) {
		UnityHost.initAndLogin();
		// Drops the login's messages so the assertions see only the command's own.
		sent();
		UnityHost.call(line);
		// Fails the test if no publish permission page was shown.
		assertTrue(DialogPages.answer());
		UnityHost.pump();
	}

	private static JSONArray stored(String list) throws Exception {
		// getJSONArray throws if the list is absent, so a misspelled list name fails the test
		// instead of reading as empty.
		return GraphApi.data().getJSONArray(list);
	}

	@Test
	public void screenshotIsUploaded() throws Exception {
		post("postScreenshot png shot");
		// A screenshot reports success under "h" with an empty payload.
		assertEquals("h:\n", sent());
		assertEquals("shot", stored("photos").getJSONObject(0).getString("message"));
	}

	@Test
	public void photoIsUploaded() throws Exception {
		post("uploadPhoto png pic");
		// uploadPhoto answers under "t" with the message it was given, unlike postScreenshot's
		// empty "h".
		assertEquals("t:pic\n", sent());
		assertEquals("pic", stored("photos").getJSONObject(0).getString("message"));
	}

	@Test
	public void feedDialogPostsTheStory() throws Exception {
		post("postFeed Title Msg Label http://game.example.com/ http://game.example.com/i.png");
		// The feed needs a second page: the feed dialog itself, answered after the publish page.
		assertTrue(DialogPages.answer());
		UnityHost.pump();
		assertEquals("j:\n", sent());
		String story = stored("posts").getJSONObject(0).toString();
		// The JSON text here has every '/' escaped as '\/', so the expected picture text is
		// written with escaped slashes.
		for (String s : new String[] { "\"name\":\"Title\"", "\"description\":\"Msg\"", "\"caption\":\"Label\"",
				"\"picture\":\"http:\\/\\/game.example.com\\/i.png\"" }) assertTrue(story, story.contains(s));
	}

	@Test
	public void statusIsPosted() throws Exception {
		post("postStatus \"Hello there\"");
		// The post id is read back from the stored post because GraphApi assigns it; the payload
		// is that id followed by twelve pipes.
		String id = stored("posts").getJSONObject(0).getString("id");
		assertEquals("x:" + id + "||||||||||||\n", sent());
		assertEquals("Hello there", stored("posts").getJSONObject(0).getString("message"));
	}

	@Test
	public void wallPostIsPosted() throws Exception {
		// sendInvite with a message posts to the wall and answers under "x", just as postStatus
		// does.
		post("sendInvite \"On the wall\"");
		String id = stored("posts").getJSONObject(0).getString("id");
		assertEquals("x:" + id + "||||||||||||\n", sent());
		assertEquals("On the wall", stored("posts").getJSONObject(0).getString("message"));
	}

	@Test
	public void graphRequestAnswersUnderItsId() throws Exception {
		UnityHost.initAndLogin();
		sent();
		// No post() here: a GET shows no page, and the answer arrives under "r", keyed by the
		// request id r1.
		UnityHost.call("graphRequest r1 GET me fields=id,name");
		assertEquals("r:r1|||{\"id\":\"100001\",\"name\":\"Ada King Lovelace\"}\n", sent());
		// An unknown path comes back under "s", still keyed by r2; "" passes an empty argument.
		UnityHost.call("graphRequest r2 GET 100001/nothing \"\"");
		assertEquals("s:r2|||Unknown path components: /100001/nothing\n", sent());
	}

	@Test
	public void openGraphStoryIsPublished() throws Exception {
		// With the last argument empty, the level is stored as an object built from the type and
		// title; pendingWorkIsPostedAfterLogin passes a URL there and gets the URL stored instead.
		post("sendOpenGraphAction standingame:level http://game.example.com/l.png Level1 Won! standingame:beat level \"\"");
		String action = stored("actions").getJSONObject(0).getString("id");
		// The j1 payload is the action type, the new action id, then 1, 0 and an empty field, all
		// separated by "|||".
		assertEquals("j1:standingame:beat|||" + action + "|||1|||0|||\n", sent());
		String level = stored("actions").getJSONObject(0).getString("level");
		assertTrue(level, level.contains("\"type\":\"standingame:level\"") && level.contains("\"title\":\"Level1\""));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void badInputIsReportedOnItsOwnChannel() throws Exception {
		// Only this first command goes through post(); the later calls show no publish page, as
		// their messages show.
		post("postScreenshot notapng shot");
		UnityHost.call("uploadPhoto notapng pic");
		UnityHost.call("postScreenshot \"\" shot");
		UnityHost.call("uploadPhoto \"\" pic");
		UnityHost.call("graphRequest \" \" GET me \"\"");
		UnityHost.call("graphRequest r3 GET \" \" \"\"");
		UnityHost.call("postFeed T M L http://game.example.com/ \"\"");
		// The feed dialog opened with an empty picture is cancelled, which is reported as
		// DIALOG_CANCELLED_BY_USER under "k".
		DialogPages.cancel();
		UnityHost.pump();
		// Messages come in call order. Bad data and empty data give different texts on the same i
		// and u codes, and the request id in the s payload stays empty when it was blank.
		assertEquals("i:FAILED_TO_CAPTURE_SCREEN\nu:FAILED_TO_CREATE_IMG_FROM_DATA\ni:Failed to capture screen.\n"
				+ "u:Invalid image data.\ns:|||Invalid reqest ID.\ns:r3|||Invalid graph path.\nk:DIALOG_CANCELLED_BY_USER\n", sent());
		// The sum is zero: none of the failures stored a photo or a post.
		assertEquals(0, stored("photos").length() + stored("posts").length());
	}

	/** Declining publish rights drops the waiting post with an error on its own channel. */
	@Test
	public void declinedPublishRightsEndEachPostInItsError() throws Exception {
		UnityHost.initAndLogin();
		// Each case pairs a command with the code its error must arrive on; status and wall posts
		// share o1.
		String[][] cases = { { "postScreenshot png shot", "i" }, { "uploadPhoto png pic", "u" },
				{ "postFeed T M L http://game.example.com/ \"\"", "k" }, { "postStatus hello", "o1" },
				{ "sendInvite wall", "o1" }, { "sendOpenGraphAction standingame:level \"\" T M standingame:beat level \"\"", "p1" } };
		for (String[] c : cases) {
			// Clears what the previous case left.
			sent();
			UnityHost.call(c[0]);
			// The page cancelled is the publish permission page, since the login has already
			// happened.
			assertTrue(DialogPages.cancel());
			UnityHost.pump();
			// The command is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1] + ":User canceled log in.\n", sent());
		}
	}

	/** Logged out, each post waits for the login, then is sent once; a Graph request is refused. */
	@Test
	public void pendingWorkIsPostedAfterLogin() throws Exception {
		// The third argument is false, so init does not log in and every command below has to
		// wait.
		UnityHost.call("init $appId $appSecret false false false false false false false true true \"\" \"\"");
		UnityHost.call("postScreenshot png shot");
		UnityHost.call("uploadPhoto png pic");
		UnityHost.call("postFeed T M L http://game.example.com/ \"\"");
		UnityHost.call("sendInvite wall");
		UnityHost.call("sendOpenGraphAction standingame:level \"\" T M standingame:beat level http://game.example.com/l1");
		UnityHost.call("graphRequest r1 GET me \"\"");
		// Only the Graph request answers at once, and it is refused; the posts are still queued.
		assertEquals("s:r1|||USER_NOT_LOGGED_IN\n", sent());
		while (DialogPages.answer()) UnityHost.pump();
		// Keeps only the codes and sorts them, because the order in which queued posts finish is
		// not asserted; for example "h:\nt:pic\n" gives [h, t].
		String[] codes = sent().replaceAll(":[^\n]*", "").split("\n");
		java.util.Arrays.sort(codes);
		assertEquals("[a, h, j, j1, t, x]", java.util.Arrays.toString(codes));
		// One photo each from postScreenshot and uploadPhoto, and two posts from the feed and the
		// wall post, so each was sent once.
		assertEquals(2, stored("photos").length());
		assertEquals(2, stored("posts").length());
		assertEquals("http://game.example.com/l1", stored("actions").getJSONObject(0).getString("level"));
	}

	/** A session lost while publish rights are asked for hands the post to the bridge, which sends it after login. */
	@Test
	public void postWaitingForRightsIsHandedOverOnSessionLoss() throws Exception {
		UnityHost.initAndLogin();
		UnityHost.call("postScreenshot png shot");
		FacebookBridge bridge = FacebookBridge.getInstance();
		// Feeds the listener an OPENED state together with an exception while the rights page is
		// still up.
		new SessionStateListener(bridge.session).call(com.facebook.Session.getActiveSession(),
				com.facebook.SessionState.OPENED, new com.facebook.FacebookException("missing basic read permission"));
		// A non-null pendingImageData shows that the bridge took over the waiting screenshot.
		assertTrue(bridge.pendingImageData != null);
		sent();
		while (DialogPages.answer()) UnityHost.pump();
		// After a new login ("a") the screenshot goes out once ("h").
		assertEquals("a:\nh:\n", sent());
		assertEquals(1, stored("photos").length());
	}
}
