// Stand-in for the game's own score and achievement servers (init's last two URLs): a plain HTTP server on
// 127.0.0.1 that records each posted body and answers "true".
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class GameServers {
	private static final List<String> posts = new ArrayList<String>();
	private static HttpServer server;

	private GameServers() {
	}

	/** Starts the server once (random port); returns its base URL "http://127.0.0.1:PORT/". */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", exchange -> {
				String body = new String(GraphApi.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				if ("POST".equals(exchange.getRequestMethod())) {
					synchronized (posts) {
						posts.add(body);
					}
				}
				byte[] answer = "true".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The bodies posted so far (since the last UnityHost.launch()). */
	public static List<String> posts() {
		synchronized (posts) {
			return new ArrayList<String>(posts);
		}
	}

	static void clear() {
		synchronized (posts) {
			posts.clear();
		}
	}
}
