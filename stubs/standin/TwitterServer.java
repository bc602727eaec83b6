package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import twitter4j.JSONObject;

/**
 * Stand-in for Twitter's sign-in and posting server, which can't be had here. On 127.0.0.1 it
 * serves the OAuth 1.0a steps (request token, authorization, access token) and
 * statuses/update.json to the real twitter4j client; signatures are not checked. Tests and runs
 * start it in-process and point twitter4j at it with pointTwitter4j(), through twitter4j's own
 * settings.
 */
public class TwitterServer {
	private final HttpServer server;
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private final List<String> statuses = new CopyOnWriteArrayList<>();

	/** Port 0 takes any free port. */
	public TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/statuses/update.json", this::update);
		server.start();
	}

	/** Sets the system properties that twitter4j's ConfigurationBuilder reads its addresses from. */
	public void pointTwitter4j() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
	}

	/** The status texts posted so far, oldest first. */
	public List<String> statuses() {
		return statuses;
	}

	public void stop() {
		server.stop(0);
	}

	private void requestToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String callback = params.get("oauth_callback");
		if (callback == null) {
			answer(exchange, 400, "oauth_callback missing");
			return;
		}
		String token = "request-" + UUID.randomUUID();
		callbacks.put(token, callback);
		answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
				+ "&oauth_callback_confirmed=true");
	}

	/**
	 * Issues the verifier and redirects to the callback at once, where Twitter first shows a page
	 * on which the user signs in and approves the app.
	 */
	private void authorize(HttpExchange exchange) throws IOException {
		String token = params(exchange).get("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		if (callback == null) {
			answer(exchange, 404, "unknown oauth_token");
			return;
		}
		String verifier = UUID.randomUUID().toString();
		verifiers.put(token, verifier);
		exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
				+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
		answer(exchange, 302, "");
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String token = params.get("oauth_token");
		String verifier = params.get("oauth_verifier");
		if (token == null || verifier == null || !verifiers.remove(token, verifier)) {
			answer(exchange, 401, "wrong oauth_verifier");
			return;
		}
		callbacks.remove(token);
		String access = "access-" + UUID.randomUUID();
		String secret = UUID.randomUUID().toString();
		accessTokens.put(access, secret);
		answer(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + secret
				+ "&user_id=1&screen_name=user");
	}

	private void update(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String token = params.get("oauth_token");
		String status = params.get("status");
		if (token == null || !accessTokens.containsKey(token)) {
			answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		if (status == null) {
			answer(exchange, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			return;
		}
		// Every status is accepted as sent, where Twitter refuses over-long text and repeats of
		// the same status.
		statuses.add(status);
		answer(exchange, 200, new JSONObject().put("id", statuses.size()).put("text", status).toString());
	}

	/** The OAuth parameters of the Authorization header, the query and a form body, in one map. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2)
					params.put(kv[0], decode(kv[1].replaceAll("^\"|\"$", "")));
			}
		}
		form(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream body = exchange.getRequestBody()) {
			form(new String(body.readAllBytes(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void form(String encoded, Map<String, String> params) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
