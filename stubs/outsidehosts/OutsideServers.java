// Stand-in for the outside servers the app calls (c.adpon.net, graph.facebook.com, api.twitter.com, pbs.twimg.com): one HTTPS server on 127.0.0.1:443.
package outsidehosts;

import com.facebook.FacebookGraph;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the real services, every host here is answered by one local server that picks the service
 * by the Host header, keeps all state in memory until reset(), and never checks an OAuth signature
 * or consumer key.
 */
public class OutsideServers {
	/** Ad network: the landing URL for each app name; and the query of each reurl.php request received. */
	public static final Map<String, String> landingUrls = new HashMap<String, String>();
	public static final List<String> adRequests = new ArrayList<String>();
	/** Twitter: users by id (id, name, screen_name, profile_image_url), whom each follows, sent messages. */
	public static final Map<Long, JSONObject> twitterUsers = new LinkedHashMap<Long, JSONObject>();
	public static final Map<Long, List<Long>> twitterFollows = new HashMap<Long, List<Long>>();
	public static final List<JSONObject> directMessages = new ArrayList<JSONObject>();
	/** The Twitter user signed in on the device's browser, who approves the app. */
	public static Long browserUser = null;
	public static int friendIdsPageSize = 5000;
	/** Profile images by path on pbs.twimg.com. */
	public static final Map<String, byte[]> profileImages = new HashMap<String, byte[]>();

	private static final Map<String, Long> tokens = new HashMap<String, Long>();
	private static final Map<String, String> verifiers = new HashMap<String, String>();
	private static final String SERVER = "outsidehosts.server";
	private static final String HANDLER = "outsidehosts.handler";

	/**
	 * Serves from this class's state; the one server of the JVM (kept in the system properties, as each
	 * Robolectric sandbox loads this class anew) answers through the handler of the latest start.
	 */
	public static synchronized void start() throws Exception {
		System.getProperties().put(HANDLER, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException e) {
					send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
				}
			}
		});
		if (System.getProperties().get(SERVER) != null) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				((HttpHandler) System.getProperties().get(HANDLER)).handle(exchange);
			}
		});
		server.start();
		System.getProperties().put(SERVER, server);
	}

	public static synchronized void reset() {
		landingUrls.clear();
		adRequests.clear();
		twitterUsers.clear();
		twitterFollows.clear();
		directMessages.clear();
		profileImages.clear();
		tokens.clear();
		verifiers.clear();
		browserUser = null;
		friendIdsPageSize = 5000;
	}

	private static void answer(HttpExchange ex) throws IOException, JSONException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(parseQuery(new String(body, "UTF-8")));
		}
		synchronized (OutsideServers.class) {
			if (host.equals("c.adpon.net") && path.equals("/api/all/reurl.php")) {
				adRequests.add(ex.getRequestURI().getRawQuery());
				String landing = landingUrls.get(params.get("app"));
				send(ex, 200, "text/html", (landing == null ? "" : landing).getBytes("UTF-8"));
			} else if (host.equals("graph.facebook.com") && path.matches("/[^/]+/picture")) {
				byte[] picture = FacebookGraph.pictures.get(path.split("/")[1]);
				send(ex, picture == null ? 404 : 200, "image/png", picture == null ? new byte[0] : picture);
			} else if (host.equals("pbs.twimg.com")) {
				byte[] image = profileImages.get(path);
				send(ex, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
			} else if (host.equals("api.twitter.com")) {
				twitter(ex, path, params, body);
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		}
	}

	private static void twitter(HttpExchange ex, String path, Map<String, String> params, byte[] body) throws IOException, JSONException {
		Map<String, String> oauth = parseOAuthHeader(ex.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/oauth/request_token")) {
			String token = "req-" + UUID.randomUUID();
			tokens.put(token, null);
			sendText(ex, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
			return;
		}
		if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
			String token = params.get("oauth_token");
			if (!tokens.containsKey(token) || browserUser == null) {
				sendText(ex, 401, "Invalid request token");
				return;
			}
			// Unlike Twitter, which shows a sign-in and approval page, any known request token is
			// approved at once for browserUser, and the redirect goes to a fixed callback rather
			// than the oauth_callback sent with the request token.
			String verifier = "ver-" + UUID.randomUUID();
			tokens.put(token, browserUser);
			verifiers.put(token, verifier);
			ex.getResponseHeaders().add("Location", "oauth://sushitama?oauth_token=" + token + "&oauth_verifier=" + verifier);
			send(ex, 302, "text/plain", new byte[0]);
			return;
		}
		if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
			if (token == null || verifier == null || !verifier.equals(verifiers.remove(token))) {
				sendText(ex, 401, "Invalid request token");
				return;
			}
			Long user = tokens.remove(token);
			String access = user + "-" + UUID.randomUUID();
			tokens.put(access, user);
			sendText(ex, 200, "oauth_token=" + access + "&oauth_token_secret=secret-" + access + "&user_id=" + user
					+ "&screen_name=" + twitterUsers.get(user).getString("screen_name"));
			return;
		}
		Long me = tokens.get(oauth.get("oauth_token"));
		if (me == null) {
			sendError(ex, 401, 89, "Invalid or expired token.");
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			sendJson(ex, twitterUsers.get(me).toString());
		} else if (path.equals("/1.1/friends/ids.json")) {
			List<Long> friends = follows(Long.parseLong(params.get("user_id")));
			// Cursors are plain offsets into the follow list, not Twitter's opaque values; the
			// first-page cursor -1 is clamped to 0, so with a page size of 2 and 5 follows the
			// pages start at 0, 2 and 4, and the last gives next_cursor 0.
			int start = Math.max(0, Integer.parseInt(params.containsKey("cursor") ? params.get("cursor") : "-1"));
			int end = Math.min(friends.size(), start + friendIdsPageSize);
			sendJson(ex, new JSONObject().put("ids", new JSONArray(friends.subList(start, end)))
					.put("next_cursor", end < friends.size() ? end : 0).put("previous_cursor", start == 0 ? 0 : -start).toString());
		} else if (path.equals("/1.1/friendships/lookup.json")) {
			JSONArray answer = new JSONArray();
			for (String id : params.get("user_id").split(",")) {
				JSONObject user = twitterUsers.get(Long.parseLong(id));
				if (user == null) {
					continue;
				}
				JSONArray connections = new JSONArray();
				if (follows(me).contains(user.getLong("id"))) {
					connections.put("following");
				}
				if (follows(user.getLong("id")).contains(me)) {
					connections.put("followed_by");
				}
				if (connections.length() == 0) {
					connections.put("none");
				}
				answer.put(new JSONObject().put("id", user.getLong("id")).put("id_str", user.getString("id_str"))
						.put("name", user.getString("name")).put("screen_name", user.getString("screen_name")).put("connections", connections));
			}
			sendJson(ex, answer.toString());
		} else if (path.equals("/1.1/users/lookup.json")) {
			JSONArray answer = new JSONArray();
			for (String id : params.get("user_id").split(",")) {
				if (twitterUsers.containsKey(Long.parseLong(id))) {
					answer.put(twitterUsers.get(Long.parseLong(id)));
				}
			}
			if (answer.length() == 0) {
				sendError(ex, 404, 17, "No user matches for specified terms.");
			} else {
				sendJson(ex, answer.toString());
			}
		} else if (path.equals("/1.1/direct_messages/events/new.json")) {
			JSONObject create = new JSONObject(new String(body, "UTF-8")).getJSONObject("event").getJSONObject("message_create");
			long recipient = Long.parseLong(create.getJSONObject("target").getString("recipient_id"));
			if (!twitterUsers.containsKey(recipient)) {
				sendError(ex, 404, 108, "Cannot find specified user.");
				return;
			}
			// The event id is a counter from 1 rather than a Twitter id, and the entities lists
			// are always empty, where Twitter would list the text's hashtags, mentions and links.
			JSONObject event = new JSONObject().put("type", "message_create").put("id", String.valueOf(directMessages.size() + 1))
					.put("created_timestamp", String.valueOf(System.currentTimeMillis()))
					.put("message_create", new JSONObject().put("target", new JSONObject().put("recipient_id", String.valueOf(recipient)))
							.put("sender_id", String.valueOf(me))
							.put("message_data", new JSONObject().put("text", create.getJSONObject("message_data").getString("text"))
									.put("entities", new JSONObject().put("hashtags", new JSONArray()).put("symbols", new JSONArray())
											.put("user_mentions", new JSONArray()).put("urls", new JSONArray()))));
			directMessages.add(event);
			sendJson(ex, new JSONObject().put("event", event).toString());
		} else {
			sendError(ex, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private static List<Long> follows(long user) {
		if (!twitterFollows.containsKey(user)) {
			twitterFollows.put(user, new ArrayList<Long>());
		}
		return twitterFollows.get(user);
	}

	private static Map<String, String> parseOAuthHeader(String header) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				values.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return values;
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendError(HttpExchange ex, int status, int code, String message) throws IOException, JSONException {
		send(ex, status, "application/json", new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)
				.put("message", message))).toString().getBytes("UTF-8"));
	}

	private static void sendJson(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json;charset=utf-8", json.getBytes("UTF-8"));
	}

	private static void sendText(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain", text.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
