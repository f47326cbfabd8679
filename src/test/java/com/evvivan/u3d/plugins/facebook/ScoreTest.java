/*
 * Runs score, achievement, leaderboard, story and friend-request commands through UnityHost and
 * checks three things: the coded messages UnityPlayer recorded, the Graph data that GraphApi
 * holds, and, when score URLs are given at init, the bodies GameServers received. Unlike PostTest,
 * the message list is cleared only once, in taskRepliesAreParsed. Elsewhere got() counts every
 * message with a code since the list was last emptied, so repeated codes pile up one per line.
 * login() calls init with login on and then answers the login page; answer() requires that some
 * DialogPages page is on screen. The later tests call FacebookBridge, FacebookSns and the request
 * tasks directly to pin down the score rules and how task replies are parsed.
 */
package com.evvivan.u3d.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standins.DialogPages;
import standins.GameServers;
import standins.GraphApi;
import standins.UnityHost;

/** Scores, achievements, the leaderboard screen and friends table, stories and friend requests through FacebookBridge
 * on the stand-ins; the score rules and task replies. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
	/**
	 * An achievement URL; tests pass it to submitScore and later see it URL-encoded in the fetched
	 * list.
	 */
	static final String WIN = "https://game.example.com/achievements/first-win.html";
	/**
	 * The payload under "e" each time a score is refused; scoreRules expects it four times.
	 */
	static final String BETTER = "A better score is on facebook.\n";
	/**
	 * The third argument is false, so the game starts logged out; the last two "" leave both
	 * server URLs empty.
	 */
	static final String LOGGED_OUT = "init $appId $appSecret false false false false false false false true true \"\" \"\"";

	static void call(String line) {
		UnityHost.call(line);
	}

	/** The player answers the page (login, publish rights or a dialog) that must be on screen. */
	static void answer() {
		assertTrue("no page is shown", DialogPages.answer());
		UnityHost.pump();
	}

	/** init as the game does (login on init) with higherScoreWins and both server URLs, then the login page. */
	static FacebookBridge login(boolean higherWins, String url) {
		// The argument after the seven falses is higherScoreWins. url fills both server URL slots:
		// "$server" sends scores to GameServers, while "\"\"" leaves them empty so scores go to
		// the Graph.
		call("init $appId $appSecret true false false false false false false " + higherWins + " true " + url + " " + url);
		answer();
		return FacebookBridge.getInstance();
	}

	/** The payloads the game got with this code, one a line. */
	static String got(String code) {
		StringBuilder s = new StringBuilder();
		// Reads without clearing, so repeated codes add one line each.
		for (String[] m : UnityPlayer.messages) {
			if (m[1].equals(code)) {
				s.append(m[2]).append('\n');
			}
		}
		return s.toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void scoreGoesToTheGraphAndAFetchReturnsIt() {
		UnityHost.launch();
		UnityHost.initAndLogin();
		call("shareLink");
		// Three friends' scores, highest first, each given as id|||name|||score.
		assertEquals("100002|||Charles Babbage|||3100|||100003|||Mary Somerville|||2400|||100004|||Michael Faraday|||900\n",
				got("l"));
		call("loadLeaderboard 4200");
		answer();
		// An empty payload under "d" marks an accepted score.
		assertEquals("\n", got("d"));
		call("shareLink");
		// The second fetch is the second line of got("l"), now led by user 100001 with 4200.
		assertTrue(got("l").contains("\n100001|||Ada King Lovelace|||4200|||100002|||"));
	}

	@Test
	public void scoreAndAchievementGoToTheGameServers() {
		UnityHost.launch();
		login(true, "$server");
		call("shareLink");
		call("loadLeaderboard 700");
		// The login was already answered, so this page is the publish rights page.
		answer();
		call("submitScore " + WIN);
		assertEquals("\n", got("d"));
		assertEquals("\n", got("f"));
		List<String> posts = GameServers.posts();
		assertEquals(2, posts.size());
		// The form bodies arrive in order: the score with the app and user id, then the
		// achievement.
		assertTrue(posts.get(0), posts.get(0).startsWith("score=700&appid=204060801&userid=100001&timestamp="));
		// The achievement URL is encoded twice: %253A is %3A encoded again, since %25 stands for
		// '%'.
		assertTrue(posts.get(1), posts.get(1).startsWith("achievement=https%253A%252F%252Fgame.example.com"));
	}

	@Test
	public void achievementIsPostedThenFetched() throws Exception {
		UnityHost.launch();
		UnityHost.initAndLogin();
		call("submitScore " + WIN);
		answer();
		assertEquals("\n", got("f"));
		assertEquals("700001", GraphApi.data().getJSONArray("user_achievements").getJSONObject(0)
				.getJSONObject("achievement").getString("id"));
		call("fetchScores");
		// Each achievement is four "|||"-separated fields, with its URL encoded and '+' for spaces
		// in its title, all joined on one line.
		assertEquals("700001|||https%3A%2F%2Fgame.example.com%2Fachievements%2Ffirst-win.html|||game.achievement|||First+Win"
				+ "|||700002|||https%3A%2F%2Fgame.example.com%2Fachievements%2Fhigh-flyer.html|||game.achievement|||High+Flyer\n",
				got("w1"));
	}

	/** Logged out, the achievement waits for the login and the publish page, then is posted once. */
	@Test
	public void loggedOutAchievementIsPostedOnceAfterLogin() throws Exception {
		UnityHost.launch();
		call(LOGGED_OUT);
		call("submitScore https://game.example.com/achievements/high-flyer.html");
		// First the login page, then the publish rights page.
		answer();
		answer();
		String codes = "";
		// Skips "p", so a second posting of the achievement would show up as a second "f".
		for (String[] m : UnityPlayer.messages) codes += m[1].equals("p") ? "" : m[1] + " ";
		assertEquals("a m f ", codes);
		// Exactly one stored achievement proves it was posted once.
		assertEquals(1, GraphApi.data().getJSONArray("user_achievements").length());
	}

	@Test
	public void leaderboardScreenRanksTheInstalledFriendsAndClosesOk() {
		UnityHost.launch();
		FacebookBridge bridge = login(true, "\"\"");
		call("shareLink");
		bridge.showLeaderboard(10, "Top");
		// showLeaderboard starts LeaderboardActivity for a result; idling the main looper lets
		// that start happen before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult();
		// Robolectric records the start but does not launch the activity, so the test builds it
		// from the recorded intent and runs it through setup().
		LeaderboardActivity screen = Robolectric.buildActivity(LeaderboardActivity.class, started.intent).setup().get();
		UnityHost.pump();
		assertEquals("Top", text(screen.getWindow().getDecorView(), R.id.leaderboard_title));
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.leaderboard_rows);
		String shown = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			shown += text(row, R.id.leaderboard_rank) + " " + text(row, R.id.leaderboard_name) + " "
					+ text(row, R.id.leaderboard_score) + ";";
			ImageView picture = (ImageView) row.findViewById(R.id.leaderboard_picture);
			assertEquals(View.VISIBLE, picture.getVisibility());
			assertNotNull(picture.getDrawable());
		}
		// Three rows ranked 1 to 3 by score, the same friends and order that shareLink returned.
		assertEquals("1 Charles Babbage 3100;2 Mary Somerville 2400;3 Michael Faraday 900;", shown);
		screen.findViewById(R.id.leaderboard_close).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** A score that needs publish rights while a permission request is on screen asks for them once it is answered. */
	@Test
	public void scoreWaitsForThePermissionRequestOnScreen() throws Exception {
		UnityHost.launch();
		login(false, "\"\"");
		call("shareLink");
		// Asks for user_likes; its permission page is shown before the score's publish page.
		call("setFriendIds user_likes");
		call("loadLeaderboard 100");
		// Answers the user_likes page; the granted permission comes back under "f1".
		answer();
		assertEquals("user_likes\n", got("f1"));
		// Only now is the score's publish page shown and answered.
		answer();
		assertEquals("\n", got("d"));
		// No "e" message: the score was not refused while the other request was on screen.
		assertEquals("", got("e"));
		// The stored score is the number 100, for user 100001.
		assertTrue(GraphApi.data().getJSONArray("scores").toString().contains("{\"user\":\"100001\",\"score\":100}"));
	}

	@Test
	public void friendsTableReads() {
		UnityHost.launch();
		FacebookBridge bridge = login(true, "\"\"");
		call("shareLink");
		// Rows end in "^^^" and a newline, so splitting on that gives one entry per friend; 2
		// limits the result to the top two.
		String[] top = bridge.getLeaderboardData(false, 2).split("\\^\\^\\^\n");
		assertEquals(2, top.length);
		assertTrue(top[0], top[0].startsWith("100002|||") && top[1].startsWith("100003|||"));
		// getFriendInfo takes a condition on the friends table; SessionTest passes "" to read
		// every row.
		String others = bridge.getFriendInfo("installed = 0");
		assertTrue(others, others.contains("Augustus De Morgan") && !others.contains("Charles Babbage"));
	}

	@Test
	public void refreshSessionShowsTheInviteDialog() {
		UnityHost.launch();
		UnityHost.initAndLogin();
		call("refreshSession");
		answer();
		// The e1 payload is the numeric request id that the answered invite dialog returned.
		assertTrue(got("e1"), got("e1").matches("\\d+\n"));
	}

	@Test
	public void storyOnlyWhenTheClosestFriendIsPassed() throws Exception {
		UnityHost.launch();
		UnityHost.initAndLogin();
		call("shareLink");
		String story = "sendFeedDialog http://game.example.com/ \"Passed!\" \"$mname ($mscore) passed $fname ($fscore)\" "
				+ "http://game.example.com/p.png \"New best\"";
		// With higherScoreWins the friend to pass is the one with the highest score, Babbage's 3100.
		call("loadLeaderboard 2000");
		// The publish page for the 2000 score.
		answer();
		call(story);
		// 2000 does not pass 3100, so no feed dialog is opened.
		assertFalse(DialogPages.answer());
		// No page this time, because publish rights were granted for the first score.
		call("loadLeaderboard 3500");
		call(story);
		answer();
		// The b1 payload starts with "feed" and the post id, which DialogPages builds as the user
		// id, '_' and a new id.
		assertTrue(got("b1"), got("b1").startsWith("feed|||100001_"));
		JSONArray posts = GraphApi.data().getJSONArray("posts");
		JSONObject post = posts.getJSONObject(posts.length() - 1);
		// The $ placeholders are filled with the user's name and 3500, and with the passed
		// friend's name and 3100.
		assertEquals("Ada King Lovelace (3500) passed Charles Babbage (3100)", post.getString("description"));
		assertEquals("Passed!|New best|http://game.example.com/", post.getString("name") + "|" + post.getString("caption")
				+ "|" + post.getString("link"));
	}

	@Test
	public void friendRequestIsSentOrItsDialogClosed() {
		UnityHost.launch();
		UnityHost.initAndLogin();
		// The friend request dialog for 100005 is answered; y1 reports the id and DialogPages'
		// action 1.
		call("fetchFriends 100005");
		answer();
		assertEquals("100005|||1\n", got("y1"));
		call("fetchFriends 100006");
		// openLeaderboard while the second request dialog is open closes that dialog, which z1
		// reports as a cancel under its id.
		call("openLeaderboard");
		assertEquals("100006|||DIALOG_CANCELLED_BY_USER\n", got("z1"));
	}

	@Test
	public void loggedOutScoreFetchFriendRequestAndDialogsAreReported() {
		UnityHost.launch();
		call(LOGGED_OUT);
		call("shareLink");
		call("openLeaderboard");
		call("fetchFriends r7");
		call("refreshSession");
		// None of the commands opened a page while logged out.
		assertFalse(DialogPages.answer());
		assertEquals("USER_NOT_LOGGED_IN\n", got("o"));
		assertEquals("USER_NOT_LOGGED_IN\n", got("g1"));
		// Each command is refused on its own code; only fetchFriends keeps its id, r7.
		assertEquals("r7|||USER_NOT_LOGGED_IN\n", got("z1"));
	}

	@Test
	public void scoreRules() {
		UnityHost.launch();
		FacebookBridge bridge = login(false, "\"\"");
		call("loadLeaderboard 10");
		// A submit before any fetch is refused because the user's best score is unknown.
		assertEquals("User's best score has not yet been retrieved.\n", got("e"));
		// Lower wins: with no stored score a pending score is posted after the fetch, then only a lower one.
		bridge.pendingScore = 70;
		call("shareLink");
		// The publish page; after it, the fetch finds no stored score, so the pending 70 is
		// posted.
		answer();
		// Equal to the stored 70 is not lower, so this submit is refused.
		call("loadLeaderboard 70");
		bridge.pendingScore = 80;
		// The pending 80 loses to 70 and is refused as well.
		call("shareLink");
		call("loadLeaderboard 60");
		assertEquals(60, bridge.session.getUserScore());
		// Higher wins: a score must beat the stored 60, as a submit and as a pending score after a fetch.
		bridge.higherScoreWins = true;
		// A tie again, now with higher winning, so this is refused.
		call("loadLeaderboard 60");
		bridge.pendingScore = 50;
		call("shareLink");
		bridge.pendingScore = 65;
		// 65 beats 60, so this pending score is posted after the fetch.
		call("shareLink");
		call("loadLeaderboard 90");
		// Trace of "e": the early refusal, then the ties at 70 and 60 and the pending 80 and 50.
		// Trace of "d": 70, 60, 65 and 90.
		assertEquals("User's best score has not yet been retrieved.\n" + BETTER + BETTER + BETTER + BETTER, got("e"));
		assertEquals("\n\n\n\n", got("d"));
		assertEquals(90, bridge.session.getUserScore());
	}

	/** An app token the endpoint refuses is not kept: each score post asks for it again and fails. */
	@Test
	public void refusedAppTokenIsNotKept() {
		UnityHost.launch();
		// An app secret that the token endpoint refuses.
		call("init $appId wrong true false false false false false false true true \"\" \"\"");
		answer();
		call("shareLink");
		call("loadLeaderboard 4200");
		// The publish page for the first score.
		answer();
		call("loadLeaderboard 4300");
		String failed = "Failed to get AppAccessToken.\nNETWORK_ERROR\n";
		// Each score post asks for the token again, so the two failures each give the message and
		// then NETWORK_ERROR.
		assertEquals(failed + failed, got("e"));
	}

	@Test
	public void taskRepliesAreParsed() {
		UnityHost.launch();
		call(LOGGED_OUT);
		FacebookBridge bridge = FacebookBridge.getInstance();
		FacebookSns owner = bridge.session;
		String error100 = "{\"error\":{\"code\":100,\"message\":\"bad\"}}";
		String error200 = "{\"error\":{\"code\":200}}|||";
		// Cleared so that got() sees only the task replies below.
		UnityPlayer.messages.clear();
		// Replies take the form status|||value; "TRUE" is accepted like "true", and 42 becomes
		// userScore.
		new ScoreSubmitTask(owner).handleSubmitResult("TRUE|||42");
		assertEquals(42, owner.userScore);
		// A value that is not a number leaves userScore at 0.
		new ScoreFetchTask(owner).handleFetchResult("true|||abc");
		assertEquals(0, owner.userScore);
		new ScoreSubmitTask(owner).handleSubmitResult("true");
		new ScoreFetchTask(owner).handleFetchResult(null);
		new ScoreSubmitTask(owner).handleSubmitResult(error100 + "|||5");
		assertEquals("\n\n", got("d"));
		// The error JSON is passed on as it stood before the "|||", without the trailing 5.
		assertEquals("UNEXPECTED_RESPONSE\nNETWORK_ERROR\n" + error100 + "\n", got("e"));
		// With error code 200, the value after the separator is kept as the bridge's pendingScore,
		// 9.
		new ScoreFetchTask(owner).handleFetchResult(error200 + "9");
		assertEquals(Integer.valueOf(9), bridge.pendingScore);
		new JsonRequestTask(owner).handleResponse("true|||u");
		new StringRequestTask(owner).handleResponse("u");
		new JsonRequestTask(owner).handleResponse(null);
		new StringRequestTask(owner).handleResponse(error100 + "|||u");
		assertEquals("\n", got("f"));
		// Here a null reply gives UNKNOWN_ERROR, while the score fetch above gave NETWORK_ERROR.
		assertEquals("UNEXPECTED_RESPONSE\nUNKNOWN_ERROR\n" + error100 + "\n", got("g"));
		// Code 200 on this task keeps the value after the separator as the bridge's
		// pendingImageUrl.
		new StringRequestTask(owner).handleResponse(error200 + "u2");
		assertEquals("u2", bridge.pendingImageUrl);
	}
}
