// Stand-in for Facebook's login page and dialog pages (oauth, apprequests, feed, friends) that the SDK shows in a
// com.facebook.widget.WebDialog: answers or cancels the shown dialog through its WebView's client, as the page would.
package standins;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class DialogPages {
	private DialogPages() {
	}

	/**
	 * Answers the dialog on screen as Facebook's page would, from the dialog's own parameters: a token for the
	 * login page, a request id and its recipients for an app request, a post id for a feed dialog, action=1 for a
	 * friend request; each recorded in the Graph data. Returns false when no dialog is shown.
	 */
	public static boolean answer() {
		return respond(false);
	}

	/** Cancels the dialog on screen as the page's cancel would. Returns false when no dialog is shown. */
	public static boolean cancel() {
		return respond(true);
	}

	private static boolean respond(boolean cancel) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView());
		if (web == null || shadowOf(web).getLastLoadedUrl() == null) {
			return false;
		}
		String page = shadowOf(web).getLastLoadedUrl();
		Uri uri = Uri.parse(page);
		Map<String, String> p = GraphApi.parseQuery(uri.getEncodedQuery(), new LinkedHashMap<String, String>());
		String action = uri.getLastPathSegment();
		String redirect = p.containsKey("redirect_uri") ? p.get("redirect_uri") : "fbconnect://success";
		String to;
		if (cancel) {
			to = redirect + ("oauth".equals(action)
					? "?error=access_denied&error_code=200&error_description=Permissions+error&error_reason=user_denied"
					: "?error_code=4201&error_message=User+canceled+the+Dialog+flow");
		} else {
			synchronized (GraphApi.class) {
				try {
					to = redirect + page(action, p);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		WebViewClient client = web.getWebViewClient();
		client.onPageFinished(web, page);
		// The redirect goes straight to the WebViewClient with no page or network load, unlike a
		// real WebView following a redirect.
		client.shouldOverrideUrlLoading(web, to);
		return true;
	}

	/** What the page redirects with (query or fragment), its effects stored in the Graph data. */
	private static String page(String action, Map<String, String> p) throws JSONException {
		JSONObject data = GraphApi.data();
		JSONObject app = GraphApi.app();
		String user = data.getJSONObject("user").getString("id");
		if ("oauth".equals(action)) {
			if (!app.getString("id").equals(p.get("client_id"))) {
				return "?error_code=191&error_message=" + GraphApi.encode("The app id is not valid for this page.");
			}
			// The token is built from the user id and a fresh id, not an opaque token issued by
			// Facebook.
			String token = "EAAB" + user + "T" + GraphApi.newId();
			data.getJSONObject("tokens").put(token, user);
			Set<String> granted = new LinkedHashSet<String>();
			JSONArray had = data.getJSONArray("granted");
			for (int i = 0; i < had.length(); i++) {
				granted.add(had.getString(i));
			}
			granted.add("public_profile");
			if (p.get("scope") != null && !p.get("scope").isEmpty()) {
				// Every requested scope is granted and added to earlier grants; Facebook's login
				// page lets the user decline some.
				granted.addAll(Arrays.asList(p.get("scope").split(",")));
			}
			data.put("granted", new JSONArray(granted));
			return "#access_token=" + token + "&expires_in=5183999&granted_scopes=" + GraphApi.encode(String.join(",", granted));
		}
		String token = p.get("access_token");
		if (token == null) {
			return "?error_code=2500&error_message=" + GraphApi.encode("An active access token must be used.");
		}
		String from = GraphApi.tokenUser(token);
		if (from == null) {
			return "?error_code=190&error_message=" + GraphApi.encode("Invalid OAuth access token.");
		}
		JSONObject record = new JSONObject().put("id", GraphApi.newId())
				.put("from", new JSONObject().put("id", from).put("name", GraphApi.person(from).getString("name")));
		for (String key : new String[] { "message", "title", "data", "link", "name", "caption", "description", "picture" }) {
			if (p.containsKey(key)) {
				record.put(key, p.get(key));
			}
		}
		if ("apprequests".equals(action)) {
			JSONArray recipients = new JSONArray();
			if (p.get("to") != null && !p.get("to").isEmpty()) {
				for (String id : p.get("to").split(",")) {
					recipients.put(id.trim());
				}
			} else {
				JSONArray friends = data.getJSONArray("friends");
				for (int i = 0; i < friends.length(); i++) {
					recipients.put(friends.getJSONObject(i).getString("id"));
				}
			}
			data.getJSONArray("requests").put(record.put("to", recipients));
			StringBuilder answer = new StringBuilder("?request=" + record.getString("id"));
			for (int i = 0; i < recipients.length(); i++) {
				answer.append("&to%5B").append(i).append("%5D=").append(recipients.getString(i));
			}
			return answer.toString();
		}
		if ("friends".equals(action)) {
			data.getJSONArray("friend_requests").put(record.put("to", p.get("id")));
			return "?action=1";
		}
		if ("feed".equals(action)) {
			record.put("id", from + "_" + record.getString("id"));
			if (p.containsKey("to")) {
				record.put("to", p.get("to"));
			}
			data.getJSONArray("posts").put(record);
			return "?post_id=" + record.getString("id");
		}
		return "?error_code=100&error_message=" + GraphApi.encode("This dialog is not known: " + action);
	}

	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
