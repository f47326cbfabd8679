// Stand-in for Facebook's Graph API server (https://graph.facebook.com, API 2.2): answers in-process from
// stubs/seed.json plus what was posted, installed JVM-wide with URL.setURLStreamHandlerFactory.
package standins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GraphApi {
	/** System property holding the live opener, a Function<URL, URLConnection> of the class loader that last reset. */
	private static final String OPENER = "standins.graph.opener";
	private static final String INSTALLED = "standins.graph.installed";
	/** A small placeholder PNG (1x1, grey) for picture URLs. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
	private static JSONObject data;

	private GraphApi() {
	}

	/** The live Graph store: the seed plus what was posted. */
	public static synchronized JSONObject data() {
		return data;
	}

	/**
	 * Resets the store from stubs/seed.json and routes the JVM-wide https handler here. The handler is installed
	 * once per JVM; Robolectric may load this class in several class loaders, so the handler looks up the opener
	 * of the loader that reset last, through a JDK type kept in the system properties.
	 */
	static synchronized void reset() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), StandardCharsets.UTF_8));
		Function<URL, URLConnection> opener = Connection::new;
		System.getProperties().put(OPENER, opener);
		if (System.getProperties().get(INSTALLED) == null) {
			// Only https goes through this handler: the factory returns null for every other
			// protocol, so http, file and jar URLs keep the JDK's own handlers, while every https
			// URL in the JVM is answered in-process and never reaches the network.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@SuppressWarnings("unchecked")
				@Override
				protected URLConnection openConnection(URL u) {
					return ((Function<URL, URLConnection>) System.getProperties().get(OPENER)).apply(u);
				}
			});
			System.getProperties().put(INSTALLED, Boolean.TRUE);
		}
	}

	static synchronized String newId() throws JSONException {
		int id = data.getInt("next_id");
		data.put("next_id", id + 1);
		return String.valueOf(id);
	}

	/** The seeded app: id, secret, name, namespace. */
	public static JSONObject app() throws JSONException {
		return data.getJSONObject("app");
	}

	/** The app as the Graph shows it: all but its secret. */
	private static JSONObject publicApp() throws JSONException {
		JSONObject app = new JSONObject(app().toString());
		app.remove("secret");
		return app;
	}

	/** The seeded user or one of the friends, or null. */
	static JSONObject person(String id) throws JSONException {
		if (data.getJSONObject("user").getString("id").equals(id)) {
			return data.getJSONObject("user");
		}
		JSONArray friends = data.getJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			if (friends.getJSONObject(i).getString("id").equals(id)) {
				return friends.getJSONObject(i);
			}
		}
		return null;
	}

	/** The user id a user access token was issued to, or null. */
	static String tokenUser(String token) throws JSONException {
		return token == null ? null : data.getJSONObject("tokens").optString(token, null);
	}

	static Map<String, String> parseQuery(String query, Map<String, String> into) {
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.isEmpty()) {
					continue;
				}
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return into;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object[] json(int code, Object body) {
		return new Object[] { code, "application/json; charset=UTF-8", String.valueOf(body).getBytes(StandardCharsets.UTF_8) };
	}

	private static Object[] error(String message, String type, int code) throws JSONException {
		JSONObject e = new JSONObject().put("message", message).put("type", type).put("code", code);
		return json(400, new JSONObject().put("error", e));
	}

	/** Answers one Graph call: {status, content type, body bytes}. */
	static synchronized Object[] answer(String method, String path, Map<String, String> p, Map<String, byte[]> files)
			throws JSONException {
		String rest = path.replaceFirst("^/?(v\\d+\\.\\d+)?/?", "");
		String[] seg = rest.split("/");
		JSONObject app = app();
		String appToken = app.getString("id") + "|" + app.getString("secret");
		boolean post = "POST".equals(method);
		if (seg.length == 1 && seg[0].isEmpty() && post && p.containsKey("batch")) {
			return batch(new JSONArray(p.get("batch")), p.get("access_token"), files);
		}
		if (seg.length == 2 && seg[0].equals("oauth") && seg[1].equals("access_token")) {
			if (app.getString("id").equals(p.get("client_id")) && app.getString("secret").equals(p.get("client_secret"))
					&& "client_credentials".equals(p.get("grant_type"))) {
				return new Object[] { 200, "text/plain; charset=UTF-8", ("access_token=" + appToken).getBytes(StandardCharsets.UTF_8) };
			}
			return error("Error validating client secret.", "OAuthException", 1);
		}
		if (seg.length == 2 && seg[1].equals("picture") && person(seg[0]) != null) {
			// The picture is sent as a 200 with the PNG bytes, unlike the Graph, which answers a
			// picture request with a redirect to the image.
			return new Object[] { 200, "image/png", PNG };
		}
		String token = p.get("access_token");
		String caller = tokenUser(token);
		boolean byApp = appToken.equals(token);
		if (token == null) {
			return error("An active access token must be used to query information about the current user.", "OAuthException", 2500);
		}
		if (caller == null && !byApp) {
			return error("Invalid OAuth access token.", "OAuthException", 190);
		}
		String id = seg[0];
		if (id.equals("me")) {
			if (caller == null) {
				return error("An active access token must be used to query information about the current user.", "OAuthException", 2500);
			}
			id = caller;
		}
		String edge = seg.length == 2 ? seg[1] : null;
		JSONObject who = person(id);
		if (seg.length > 2 || (who == null && !id.equals(app.getString("id")) && !isPhoto(id))) {
			return error("Unknown path components: /" + rest, "OAuthException", 2500);
		}
		if (edge == null && !post) {
			return json(200, fields(who != null ? who : id.equals(app.getString("id")) ? publicApp() : photo(id),
					p.get("fields")));
		}
		if (id.equals(app.getString("id")) && !post && "scores".equals(edge)) {
			return json(200, new JSONObject().put("data", scores()));
		}
		if (id.equals(app.getString("id")) && !post && "achievements".equals(edge)) {
			JSONArray list = new JSONArray();
			JSONArray kinds = data.getJSONArray("achievements");
			for (int i = 0; i < kinds.length(); i++) {
				list.put(new JSONObject().put("id", kinds.getJSONObject(i).getString("id"))
						.put("achievement", achievement(kinds.getJSONObject(i))));
			}
			return json(200, new JSONObject().put("data", list));
		}
		if (who != null && post && ("scores".equals(edge) || "achievements".equals(edge))) {
			if (!byApp) {
				return error("(#15) This method must be called with an app access_token.", "OAuthException", 15);
			}
			return edge.equals("scores") ? postScore(id, p.get("score")) : postAchievement(id, p.get("achievement"));
		}
		if (who != null && !id.equals(caller)) {
			return error("(#200) Permissions error", "OAuthException", 200);
		}
		if (who != null && !post && "friends".equals(edge)) {
			JSONArray list = new JSONArray();
			JSONArray friends = data.getJSONArray("friends");
			for (int i = 0; i < friends.length(); i++) {
				list.put(fields(friends.getJSONObject(i), p.get("fields")));
			}
			return json(200, new JSONObject().put("data", list)
					.put("summary", new JSONObject().put("total_count", friends.length())));
		}
		if (who != null && !post && "permissions".equals(edge)) {
			JSONArray list = new JSONArray();
			JSONArray granted = data.getJSONArray("granted");
			for (int i = 0; i < granted.length(); i++) {
				list.put(new JSONObject().put("permission", granted.getString(i)).put("status", "granted"));
			}
			return json(200, new JSONObject().put("data", list));
		}
		if (who != null && post && "photos".equals(edge)) {
			if (files.isEmpty()) {
				return error("(#324) Requires upload file", "OAuthException", 324);
			}
			JSONObject photo = record("photos", id, p).put("bytes", files.values().iterator().next().length)
					.put("tags", new JSONArray());
			return json(200, new JSONObject().put("id", photo.getString("id")).put("post_id", id + "_" + newId()));
		}
		if (who != null && post && "feed".equals(edge)) {
			if (!p.containsKey("message") && !p.containsKey("link")) {
				return error("(#100) Missing message or attachment", "OAuthException", 100);
			}
			JSONObject feed = record("posts", id, p);
			feed.put("id", id + "_" + feed.getString("id"));
			return json(200, new JSONObject().put("id", feed.getString("id")));
		}
		if (who != null && post && edge != null && edge.startsWith(app.getString("namespace") + ":")) {
			return json(200, new JSONObject().put("id", record("actions", id, p).put("type", edge).getString("id")));
		}
		if (who == null && isPhoto(id) && post && "tags".equals(edge)) {
			photo(id).getJSONArray("tags").put(new JSONObject().put("tag_uid", p.get("tag_uid")).put("x", p.get("x"))
					.put("y", p.get("y")));
			return json(200, "true");
		}
		return error("Unknown path components: /" + rest, "OAuthException", 2500);
	}

	/** Stores a post (feed, photo, action) made by {@code from}, with the request's own parameters. */
	private static JSONObject record(String list, String from, Map<String, String> p) throws JSONException {
		JSONObject o = new JSONObject().put("id", newId())
				.put("from", new JSONObject().put("id", from).put("name", person(from).getString("name")));
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("access_token") && !e.getKey().equals("sdk") && !e.getKey().equals("format")) {
				o.put(e.getKey(), e.getValue());
			}
		}
		data.getJSONArray(list).put(o);
		return o;
	}

	private static boolean isPhoto(String id) throws JSONException {
		return photo(id) != null;
	}

	private static JSONObject photo(String id) throws JSONException {
		JSONArray photos = data.getJSONArray("photos");
		for (int i = 0; i < photos.length(); i++) {
			if (photos.getJSONObject(i).getString("id").equals(id)) {
				return photos.getJSONObject(i);
			}
		}
		return null;
	}

	/** The object with the asked fields (all but the picture when none are asked); picture as the Graph gives it. */
	private static JSONObject fields(JSONObject o, String fields) throws JSONException {
		JSONObject out = new JSONObject();
		if (fields == null) {
			for (java.util.Iterator<String> k = o.keys(); k.hasNext();) {
				String key = k.next();
				if (!key.equals("picture")) {
					out.put(key, o.get(key));
				}
			}
			return out;
		}
		out.put("id", o.get("id"));
		for (String f : fields.split(",")) {
			String name = f.trim().replaceFirst("[.{].*$", "");
			if (name.equals("picture") && o.has("picture")) {
				out.put("picture", new JSONObject().put("data",
						new JSONObject().put("url", o.getString("picture")).put("is_silhouette", false)));
			} else if (o.has(name)) {
				out.put(name, o.get(name));
			}
		}
		return out;
	}

	/** The app's scores of the user and the friends who use the app, highest first. */
	private static JSONArray scores() throws JSONException {
		JSONArray stored = data.getJSONArray("scores");
		java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		JSONObject app = app();
		for (int i = 0; i < stored.length(); i++) {
			JSONObject who = person(stored.getJSONObject(i).getString("user"));
			if (who != null && who.optBoolean("installed")) {
				list.add(new JSONObject().put("user", new JSONObject().put("id", who.getString("id")).put("name", who.getString("name")))
						.put("score", stored.getJSONObject(i).getInt("score"))
						.put("application", new JSONObject().put("id", app.getString("id")).put("name", app.getString("name"))));
			}
		}
		list.sort((a, b) -> b.optInt("score") - a.optInt("score"));
		return new JSONArray(list);
	}

	private static Object[] postScore(String user, String score) throws JSONException {
		int value;
		try {
			value = Integer.parseInt(score);
		} catch (NumberFormatException e) {
			return error("(#100) score must be an integer", "OAuthException", 100);
		}
		JSONArray stored = data.getJSONArray("scores");
		for (int i = 0; i < stored.length(); i++) {
			if (stored.getJSONObject(i).getString("user").equals(user)) {
				stored.getJSONObject(i).put("score", value);
				return json(200, "true");
			}
		}
		stored.put(new JSONObject().put("user", user).put("score", value));
		return json(200, "true");
	}

	private static Object[] postAchievement(String user, String url) throws JSONException {
		JSONArray kinds = data.getJSONArray("achievements");
		for (int i = 0; i < kinds.length(); i++) {
			if (kinds.getJSONObject(i).getString("url").equals(url)) {
				data.getJSONArray("user_achievements").put(new JSONObject().put("id", newId()).put("user", user)
						.put("achievement", achievement(kinds.getJSONObject(i))));
				return json(200, "true");
			}
		}
		return error("(#3502) Object at achievement URL is not of type game.achievement", "OAuthException", 3502);
	}

	private static JSONObject achievement(JSONObject kind) throws JSONException {
		return new JSONObject().put("id", kind.getString("id")).put("url", kind.getString("url"))
				.put("type", "game.achievement").put("title", kind.getString("title"));
	}

	/** The batch form: each entry answered as a call of its own, as {code, headers, body}. */
	private static Object[] batch(JSONArray entries, String token, Map<String, byte[]> files) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			String[] url = entry.getString("relative_url").split("\\?", 2);
			Map<String, String> p = parseQuery(url.length > 1 ? url[1] : null, new LinkedHashMap<String, String>());
			parseQuery(entry.optString("body", null), p);
			if (!p.containsKey("access_token") && token != null) {
				p.put("access_token", token);
			}
			Map<String, byte[]> attached = new HashMap<String, byte[]>();
			for (String name : entry.optString("attached_files", "").split(",")) {
				if (files.containsKey(name)) {
					attached.put(name, files.get(name));
				}
			}
			Object[] r = answer(entry.optString("method", "GET"), url[0], p, attached);
			out.put(new JSONObject().put("code", r[0])
					.put("headers", new JSONArray().put(new JSONObject().put("name", "Content-Type").put("value", r[1])))
					.put("body", new String((byte[]) r[2], StandardCharsets.UTF_8)));
		}
		return json(200, out);
	}

	/** The in-process connection: takes the request body, answers from the store (a JDK connection would go out). */
	static final class Connection extends HttpURLConnection {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private final Map<String, String> headers = new HashMap<String, String>();
		private Object[] reply;

		Connection(URL url) {
			super(url);
		}

		@Override
		public void setRequestProperty(String key, String value) {
			super.setRequestProperty(key, value);
			headers.put(key.toLowerCase(), value);
		}

		@Override
		public String getRequestProperty(String key) {
			return headers.get(key.toLowerCase());
		}

		@Override
		public void connect() {
			// Unlike the JDK's HttpURLConnection, nothing is opened: connect only marks the
			// connection as connected, and the request is answered later, on the first
			// getResponseCode or getInputStream.
			connected = true;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public OutputStream getOutputStream() {
			// Unlike the JDK's HttpURLConnection, this neither checks doOutput, which there throws
			// ProtocolException when false, nor turns a GET into a POST. The body is only
			// buffered, and the method stays as setRequestMethod left it.
			return body;
		}

		private Object[] exchange() throws IOException {
			if (reply == null) {
				connected = true;
				String host = url.getHost();
				// Any other host fails here with UnknownHostException instead of being looked up
				// and reached over the network.
				if (!host.equals("graph.facebook.com") && !host.equals("graph-video.facebook.com")) {
					throw new UnknownHostException(host + " (only the Graph stand-in is reachable)");
				}
				byte[] in = body.toByteArray();
				if (in.length > 0 && "gzip".equals(headers.get("content-encoding"))) {
					in = readAll(new GZIPInputStream(new ByteArrayInputStream(in)));
				}
				Map<String, String> params = parseQuery(url.getQuery(), new LinkedHashMap<String, String>());
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				String type = headers.get("content-type");
				Matcher m = Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)").matcher(type == null ? "" : type);
				if (m.find()) {
					multipart(in, m.group(1), params, files);
				} else {
					parseQuery(new String(in, StandardCharsets.UTF_8), params);
				}
				try {
					reply = answer(method, url.getPath(), params, files);
				} catch (JSONException e) {
					throw new IOException(e);
				}
				responseCode = (Integer) reply[0];
				responseMessage = responseCode == 200 ? "OK" : "Bad Request";
			}
			return reply;
		}

		/** Splits the SDK's multipart body into text parameters and file parts. */
		private static void multipart(byte[] in, String boundary, Map<String, String> params, Map<String, byte[]> files) {
			String all = new String(in, StandardCharsets.ISO_8859_1);
			for (String part : all.split(Pattern.quote("--" + boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (head < 0 || !name.find() || name.start() > head) {
					continue;
				}
				String content = part.substring(head + 4).replaceFirst("\r\n$", "");
				byte[] raw = content.getBytes(StandardCharsets.ISO_8859_1);
				if (part.substring(0, head).contains("filename=")) {
					files.put(name.group(1), raw);
				} else {
					params.put(name.group(1), new String(raw, StandardCharsets.UTF_8));
				}
			}
		}

		@Override
		public int getResponseCode() throws IOException {
			exchange();
			return responseCode;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			exchange();
			if (responseCode >= 400) {
				throw new FileNotFoundException(url.toString());
			}
			return new ByteArrayInputStream((byte[]) reply[2]);
		}

		@Override
		public InputStream getErrorStream() {
			return reply != null && responseCode >= 400 ? new ByteArrayInputStream((byte[]) reply[2]) : null;
		}

		@Override
		public String getContentType() {
			return reply == null ? null : (String) reply[1];
		}

		@Override
		public String getHeaderField(String name) {
			// Only Content-Type is given; every other response header comes back null, where a JDK
			// connection returns what the server sent.
			return "Content-Type".equalsIgnoreCase(name) ? getContentType() : null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
