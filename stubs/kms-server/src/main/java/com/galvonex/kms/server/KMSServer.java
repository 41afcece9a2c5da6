/*
 * Stand-in for the KMS server and its HSM, which can't be had here. It serves the REST API that
 * the client's KMSClient calls, on 127.0.0.1 with real keys and real crypto, and keeps everything in memory:
 *   java -jar stubs/kms-server/target/kms-server.jar -port 8443 -rootId root -rootPassword <pw>
 */
package com.galvonex.kms.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class KMSServer {
	private static final List<String> OPERATIONS = List.of("sign", "rawsign", "rawencrypt", "rawdecrypt");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * An error reply: the HTTP status, and the code and message of the error object.
	 */
	static class KMSException extends RuntimeException {
		final int status;
		final String code;

		KMSException(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/**
	 * One request as a route sees it: the caller, the path's groups, the form or query
	 * parameters and the body.
	 */
	private static class Call {
		String user;
		Matcher path;
		Map<String, List<String>> parameters = new HashMap<>();
		byte[] body;

		String group(int index) {
			return path.group(index);
		}

		String parameter(String name) {
			List<String> values = parameters.get(name);
			return (values == null) ? null : values.get(0);
		}

		byte[] base64(String name) {
			String value = parameter(name);
			if (value == null) {
				throw new KMSException(400, "bad_request", name + " is missing");
			}
			try {
				return Base64.getDecoder().decode(value);
			} catch (IllegalArgumentException e) {
				throw new KMSException(400, "bad_request", name + " is not Base64");
			}
		}
	}

	private interface Handler {
		Object handle(Call call) throws Exception;
	}

	private static class Route {
		final String method;
		final Pattern path;
		final Handler handler;

		Route(String method, String path, Handler handler) {
			this.method = method;
			this.path = Pattern.compile(path);
			this.handler = handler;
		}
	}

	private final String rootId;
	private final Map<String, String> passwords = new LinkedHashMap<>();
	private final Map<String, String> createdAt = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, ManagedKey> keys = new LinkedHashMap<>();
	private final List<Route> routes = new ArrayList<>();
	private String mode = "NORMAL";
	private int handles;
	private HttpServer http;
	private String baseUrl;

	public KMSServer(String rootId, String rootPassword) {
		this.rootId = rootId;
		passwords.put(rootId, rootPassword);
		createdAt.put(rootId, Instant.now().toString());

		String id = "/([^/]+)";
		String users = "/usg/api/users";
		String keyPath = "/kms/api/keys";
		String certificates = "/kms/api/certificates";
		routes.add(new Route("POST", users + id + "/create", this::createUser));
		routes.add(new Route("DELETE", users + id, this::deleteUser));
		routes.add(new Route("GET", users + id, call -> userJson(self(call, call.group(1)))));
		routes.add(new Route("GET", users + "/?", this::listUsers));
		routes.add(new Route("PATCH", users + id + "/passwd", this::changePassword));
		routes.add(new Route("PATCH", users + id + "/reset/passwd", this::resetPassword));
		routes.add(new Route("PATCH", keyPath + "/sync", call -> Map.of("synced", liveKeys().size())));
		routes.add(new Route("PATCH", keyPath + "/refresh", call -> Map.of("refreshed", liveKeys().size())));
		routes.add(new Route("POST", keyPath + id + "/create", this::createKey));
		routes.add(new Route("GET", keyPath + id, call -> live(call.group(1)).toJson()));
		routes.add(new Route("GET", keyPath + "/?", call -> liveKeys().stream().map(ManagedKey::toJson).toList()));
		routes.add(new Route("PATCH", keyPath + id + "/(enable|disable)", this::enableKey));
		routes.add(new Route("DELETE", keyPath + id, this::scheduleKeyDeletion));
		routes.add(new Route("PATCH", "/kms/api/deletedkeys" + id + "/cancel", this::cancelKeyDeletion));
		routes.add(new Route("DELETE", "/kms/api/deletedkeys" + id, this::purgeKey));
		routes.add(new Route("POST", keyPath + id + "/(sign|rawsign|rawencrypt|rawdecrypt)", this::operate));
		routes.add(new Route("POST", certificates + id + "/certreq", this::certificateSigningRequest));
		routes.add(new Route("POST", certificates + id + "/pending/merge", this::mergeCertificate));
		routes.add(new Route("GET", certificates + id, this::listCertificatesOfKey));
		routes.add(new Route("GET", certificates + id + "/primary", call -> primaryCertificate(live(call.group(1)))));
		routes.add(new Route("GET", certificates + "/?", this::listCertificates));
		routes.add(new Route("POST", keyPath + id + "/permissions", this::createGrant));
		routes.add(new Route("DELETE", keyPath + id + "/permissions", this::revokeGrant));
		routes.add(new Route("GET", keyPath + id + "/permissions", this::listGrants));
		routes.add(new Route("GET", "/kms/api/hsms/operationmode", call -> Map.of("mode", mode)));
		routes.add(new Route("PATCH", "/kms/api/hsms/operationmode", this::changeMode));
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		if (!options.containsKey("-rootId") || !options.containsKey("-rootPassword")) {
			System.err.println("usage: java -jar kms-server.jar -port 8443 -rootId <id> -rootPassword <password>");
			System.exit(2);
		}

		KMSServer server = new KMSServer(options.get("-rootId"), options.get("-rootPassword"));
		server.start(Integer.parseInt(options.getOrDefault("-port", "8443")));
		System.out.println("KMS stand-in listening on " + server.baseUrl());
	}

	/**
	 * Binds 127.0.0.1; port 0 takes a free one.
	 */
	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
		http.start();
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public String baseUrl() {
		return baseUrl;
	}

	private synchronized void exchange(HttpExchange exchange) throws IOException {
		int status = 200;
		Object reply;
		try (InputStream in = exchange.getRequestBody()) {
			Call call = new Call();
			call.body = in.readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			parseForm(exchange.getRequestURI().getRawQuery(), call.parameters);
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(call.body, StandardCharsets.UTF_8), call.parameters);
			}
			reply = dispatch(exchange, call);
		} catch (KMSException e) {
			status = e.status;
			reply = Map.of("error", Map.of("code", e.code, "message", e.getMessage()));
			if (status == 401) {
				exchange.getResponseHeaders().set("WWW-Authenticate",
						"Bearer authorization=\"" + baseUrl + "/oauth/token\", resource=\"" + baseUrl + "\"");
			}
		} catch (Exception e) {
			status = 500;
			reply = Map.of("error", Map.of("code", "internal_error", "message", String.valueOf(e)));
		}

		byte[] json = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, json.length);
		exchange.getResponseBody().write(json);
		exchange.close();
	}

	private Object dispatch(HttpExchange exchange, Call call) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();

		if ("POST".equals(method) && "/oauth/token".equals(path)) {
			return token(call);
		}

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		call.user = (authorization != null && authorization.startsWith("Bearer ")) ? tokens.get(authorization.substring(7)) : null;
		if (call.user == null || !passwords.containsKey(call.user)) {
			throw new KMSException(401, "unauthorized", "a valid Bearer token is required");
		}

		for (Route route : routes) {
			Matcher matcher = route.path.matcher(path);
			if (route.method.equals(method) && matcher.matches()) {
				call.path = matcher;
				return route.handler.handle(call);
			}
		}
		throw new KMSException(404, "not_found", method + " " + path + " is not served");
	}

	private static void parseForm(String form, Map<String, List<String>> parameters) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = (equals < 0) ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			parameters.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
		}
	}

	// Sign-in and users

	private Object token(Call call) {
		String clientId = call.parameter("client_id");
		String secret = call.parameter("client_secret");
		if (!"client_credentials".equals(call.parameter("grant_type"))
				|| clientId == null || secret == null || !secret.equals(passwords.get(clientId))) {
			throw new KMSException(400, "invalid_client", "unknown client id or wrong client secret");
		}

		String token = randomText(24);
		tokens.put(token, clientId);
		return Map.of("access_token", token, "token_type", "Bearer");
	}

	private static String randomText(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
	}

	private void root(Call call) {
		if (!rootId.equals(call.user)) {
			throw new KMSException(403, "forbidden", "only " + rootId + " may do this");
		}
	}

	private String user(String userId) {
		if (!passwords.containsKey(userId)) {
			throw new KMSException(404, "not_found", "no user " + userId);
		}
		return userId;
	}

	/**
	 * Root reads any user; a user reads itself.
	 */
	private String self(Call call, String userId) {
		if (!rootId.equals(call.user) && !call.user.equals(userId)) {
			throw new KMSException(403, "forbidden", call.user + " may not read " + userId);
		}
		return user(userId);
	}

	private Map<String, Object> userJson(String userId) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("userId", userId);
		json.put("createdAt", createdAt.get(userId));
		return json;
	}

	private Object createUser(Call call) {
		root(call);
		String userId = call.group(1);
		if (passwords.containsKey(userId)) {
			throw new KMSException(409, "conflict", "user " + userId + " exists");
		}

		String password = randomText(12);
		passwords.put(userId, password);
		createdAt.put(userId, Instant.now().toString());
		Map<String, Object> json = userJson(userId);
		json.put("password", password);
		return json;
	}

	private Object deleteUser(Call call) {
		root(call);
		String userId = user(call.group(1));
		if (rootId.equals(userId)) {
			throw new KMSException(400, "bad_request", "the root user can't be deleted");
		}

		Map<String, Object> json = userJson(userId);
		passwords.remove(userId);
		createdAt.remove(userId);
		tokens.values().removeIf(userId::equals);
		return json;
	}

	private Object listUsers(Call call) {
		root(call);
		return passwords.keySet().stream().map(this::userJson).toList();
	}

	private Object changePassword(Call call) {
		String userId = user(call.group(1));
		if (!call.user.equals(userId)) {
			throw new KMSException(403, "forbidden", call.user + " may not change the password of " + userId);
		}
		return setPassword(userId, jsonMember(call, "newPassword"));
	}

	private Object resetPassword(Call call) {
		root(call);
		return setPassword(user(call.group(1)), jsonMember(call, "resetPassword"));
	}

	private Object setPassword(String userId, String password) {
		if (password == null || password.isEmpty()) {
			throw new KMSException(400, "bad_request", "the password is empty");
		}
		passwords.put(userId, password);
		return userJson(userId);
	}

	private static String jsonMember(Call call, String name) {
		try {
			JsonObject json = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject();
			return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
		} catch (RuntimeException e) {
			throw new KMSException(400, "bad_request", "the body is not a JSON object");
		}
	}

	// Keys

	private List<ManagedKey> liveKeys() {
		return keys.values().stream().filter(key -> key.deletedAt == null).toList();
	}

	private ManagedKey live(String keyId) {
		ManagedKey key = keys.get(keyId);
		if (key == null || key.deletedAt != null) {
			throw new KMSException(404, "not_found", "no key " + keyId);
		}
		return key;
	}

	/**
	 * The owner or root manage a key.
	 */
	private ManagedKey owned(Call call, ManagedKey key) {
		if (!rootId.equals(call.user) && !key.owner.equals(call.user)) {
			throw new KMSException(403, "forbidden", call.user + " does not own key " + key.keyId);
		}
		return key;
	}

	private String handle() {
		return String.valueOf(++handles);
	}

	private Object createKey(Call call) throws Exception {
		String keyId = call.group(1);
		String algorithm = call.parameter("algorithm");
		if (algorithm == null) {
			algorithm = "CKM_RSA_PKCS_KEY_PAIR_GEN";
		} else if (!algorithm.equals("CKM_RSA_PKCS_KEY_PAIR_GEN") && !algorithm.equals("CKM_EC_KEY_PAIR_GEN")) {
			throw new KMSException(400, "bad_request", "unknown algorithm " + algorithm);
		}
		if (keys.containsKey(keyId)) {
			throw new KMSException(409, "conflict", "key " + keyId + " exists");
		}

		ManagedKey key = new ManagedKey(keyId, algorithm, call.user, handle(), handle());
		keys.put(keyId, key);
		return key.toJson();
	}

	private Object enableKey(Call call) {
		ManagedKey key = owned(call, live(call.group(1)));
		key.enabled = "enable".equals(call.group(2));
		return key.toJson();
	}

	private Object scheduleKeyDeletion(Call call) {
		ManagedKey key = owned(call, live(call.group(1)));
		key.deletedAt = Instant.now().toString();
		return Map.of("keyId", key.keyId, "deletedAt", key.deletedAt);
	}

	private ManagedKey deleted(Call call) {
		ManagedKey key = keys.get(call.group(1));
		if (key == null) {
			throw new KMSException(404, "not_found", "no key " + call.group(1));
		}
		if (key.deletedAt == null) {
			throw new KMSException(409, "conflict", "key " + key.keyId + " is not scheduled for deletion");
		}
		return owned(call, key);
	}

	private Object cancelKeyDeletion(Call call) {
		ManagedKey key = deleted(call);
		key.deletedAt = null;
		return key.toJson();
	}

	private Object purgeKey(Call call) {
		ManagedKey key = deleted(call);
		keys.remove(key.keyId);
		return Map.of("keyId", key.keyId, "purged", true);
	}

	/**
	 * sign, rawsign, rawencrypt and rawdecrypt: for the owner, root, or a user whose grant names
	 * the operation, on an enabled key.
	 */
	private Object operate(Call call) throws Exception {
		ManagedKey key = live(call.group(1));
		String operation = call.group(2);
		List<String> granted = key.grants.get(call.user);
		if (!rootId.equals(call.user) && !key.owner.equals(call.user) && (granted == null || !granted.contains(operation))) {
			throw new KMSException(403, "forbidden", call.user + " may not " + operation + " with key " + key.keyId);
		}
		if (!key.enabled) {
			throw new KMSException(409, "conflict", "key " + key.keyId + " is disabled");
		}

		String algorithm = call.parameter("algorithm");
		switch (operation) {
			case "sign":
				return Map.of("signature", ManagedKey.base64(key.sign(call.base64("tbs"), call.parameter("contentHint"),
						algorithm == null ? "SHA-256" : algorithm)));
			case "rawsign":
				return Map.of("signature", ManagedKey.base64(key.rawsign(call.base64("tbs"), algorithm)));
			case "rawencrypt":
				return Map.of("ciphertext", ManagedKey.base64(key.crypt(Cipher.ENCRYPT_MODE, call.base64("plaintext"), algorithm)));
			default:
				return Map.of("plaintext", ManagedKey.base64(key.crypt(Cipher.DECRYPT_MODE, call.base64("ciphertext"), algorithm)));
		}
	}

	// Certificates

	private Object certificateSigningRequest(Call call) throws Exception {
		ManagedKey key = owned(call, live(call.group(1)));
		return Map.of("certificateId", key.keyId, "csr", key.certificateSigningRequest());
	}

	private Object mergeCertificate(Call call) throws Exception {
		ManagedKey key = owned(call, live(call.group(1)));
		X509Certificate certificate;
		try {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(call.body));
		} catch (Exception e) {
			throw new KMSException(400, "bad_request", "the body is not a DER X.509 certificate");
		}
		if (!certificate.getPublicKey().equals(key.pair.getPublic())) {
			throw new KMSException(400, "bad_request", "the certificate is not for key " + key.keyId);
		}

		key.addCertificate(certificate, handle());
		return primaryCertificate(key);
	}

	private Object primaryCertificate(ManagedKey key) throws Exception {
		return key.certificateJson(key.certificates.size() - 1);
	}

	private Object listCertificatesOfKey(Call call) throws Exception {
		ManagedKey key = live(call.group(1));
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < key.certificates.size(); i++) {
			list.add(key.certificateJson(i));
		}
		return list;
	}

	private Object listCertificates(Call call) throws Exception {
		List<Object> list = new ArrayList<>();
		for (ManagedKey key : liveKeys()) {
			list.add(primaryCertificate(key));
		}
		return list;
	}

	// Grants

	private Object createGrant(Call call) {
		ManagedKey key = owned(call, live(call.group(1)));
		String grantee = call.parameter("granteeClientId");
		if (grantee == null) {
			throw new KMSException(400, "bad_request", "granteeClientId is missing");
		}
		user(grantee);
		List<String> operations = call.parameters.get("operations");
		if (operations == null || !OPERATIONS.containsAll(operations)) {
			throw new KMSException(400, "bad_request", "operations must each be one of " + OPERATIONS);
		}

		key.grants.put(grantee, List.copyOf(operations));
		return key.grantJson(grantee);
	}

	private Object revokeGrant(Call call) {
		ManagedKey key = owned(call, live(call.group(1)));
		String grantee = call.parameter("grantClientId");
		if (grantee == null) {
			throw new KMSException(400, "bad_request", "grantClientId is missing");
		}
		if (!key.grants.containsKey(grantee)) {
			throw new KMSException(404, "not_found", "no grant on " + key.keyId + " for " + grantee);
		}

		Object json = key.grantJson(grantee);
		key.grants.remove(grantee);
		return json;
	}

	private Object listGrants(Call call) {
		ManagedKey key = owned(call, live(call.group(1)));
		return key.grants.keySet().stream().map(key::grantJson).toList();
	}

	private Object changeMode(Call call) {
		root(call);
		String newMode = call.parameter("mode");
		if (newMode == null || newMode.isEmpty()) {
			throw new KMSException(400, "bad_request", "mode is empty");
		}
		mode = newMode;
		return Map.of("mode", mode);
	}
}
