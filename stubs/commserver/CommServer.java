/*
 * Stand-in for the remote comm server (the real server is not available): a small HTTP server on
 * the loopback interface that speaks the app's comm protocol and keeps the remote tables in H2.
 */
package commserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The comm-server stand-in. It listens on the loopback interface only and answers:
 * <ul>
 * <li>{@code /commapi/comaction/init}: issues a new access key, {@code {"ret":"ACK","retdic":{"ak":…}}}.</li>
 * <li>{@code /commapi/comaction/llcomm} (GET query, a form POST, or a POST whose raw body is the
 * dataset), {@code /commapi/comaction/syncDB} (the same), and {@code /commapi/comaction/llcommpost}
 * (form POST whose dataset is encrypted as the app's CryptoUtils does): fields {@code ak},
 * {@code command}, {@code dataset} (JSON). Commands: remoteselect, numrec, remoteinsert,
 * remoteupdate, remotedelete, remotesyncdb, register, login, logoff, initpns (below), sendmessage
 * (kept in the table {@code messages}), queryclientgroup and queryclientgroupother (the client
 * joins the group, kept in the table {@code groupmembers}; the group's members are answered),
 * the last three in the database {@code commserver_accounts}.</li>
 * <li>{@code /commapi/comaction/initPNS} (the same fields): the command initpns; the dataset's
 * push token {@code clientid} is kept with the client's access key in the table
 * {@code pushclients} of the database {@code commserver_accounts}.</li>
 * <li>{@code /commapi/extsvc/authenticate}: issues an access token for the dataset's
 * {@code servicename}, {@code {"ret":"ACK","retdic":{"access_token":…}}}.</li>
 * <li>{@code /commapi/comaction/uploadVideo}, {@code uploadPicture} and {@code uploadExcel}
 * (multipart form POSTs with the file in the part "file", or "filename" for a picture): the file is
 * kept in the images directory under a new name and listed in the table {@code files} of the
 * database {@code commserver_media}. A video is answered with its URL ({@code retdic.url}), a
 * picture with its file id ({@code file}); the rows of an .xlsx spreadsheet (first row: column
 * names) are inserted into the part "table" of the database named by the part "dbname" and
 * answered as {@code retdic.rows}.</li>
 * <li>{@code /commapi/comaction/deleteMedia} and {@code deleteVideo} (multipart form POSTs):
 * delete the kept file whose URL, name or id is the part "path".</li>
 * <li>{@code /images/<name>}: the file of that name in the images directory.</li>
 * <li>{@code /version.json}: {@code {"production":N}}.</li>
 * </ul>
 * Every protocol request except init must carry an access key issued by this server. Replies are
 * {@code {"ret":"ACK","retdic":{…}}} or {@code {"ret":"NACK","retdic":{"code":…,"msg":…}}}. Tables
 * of the service "beldevio" need nothing more; a table request for any other service must carry
 * that service's access token in the dataset field {@code access_token}.
 * <p>
 * Started by {@link #main(String[])} ({@code [port]}, default the system property
 * {@code commserver.port} or 8080) or in-process by {@link #start(int)} and {@link #stop()}.
 * System properties: {@code commserver.images} (images directory, default
 * {@code commserver-images}), {@code commserver.production} (the production version number
 * answered by /version.json, default 0). Data is kept in memory and dropped by stop.
 */
public final class CommServer {

	private static final String BUILT_IN_SERVICE = "beldevio";
	private static final String ACCOUNTS_DB = "commserver_accounts";
	private static final String MEDIA_DB = "commserver_media";
	private static final AtomicInteger INSTANCES = new AtomicInteger();

	private static CommServer running;

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService executor;
	private final SqlStore store;
	private final Path imagesDir;
	private final String production;
	private final Set<String> accessKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** access token → lower-case service name */
	private final Map<String, String> serviceTokens = new ConcurrentHashMap<String, String>();
	/** session key → user id */
	private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();

	private CommServer(int port) throws IOException {
		store = new SqlStore("commserver" + INSTANCES.incrementAndGet());
		imagesDir = Paths.get(System.getProperty("commserver.images", "commserver-images"));
		production = System.getProperty("commserver.production", "0");
		try {
			store.execute(ACCOUNTS_DB, "CREATE TABLE IF NOT EXISTS users (userid BIGINT GENERATED BY DEFAULT AS IDENTITY"
					+ " PRIMARY KEY, useremail CHARACTER VARYING UNIQUE, passwordhash CHARACTER VARYING, rk CHARACTER VARYING)");
			store.execute(ACCOUNTS_DB, "CREATE TABLE IF NOT EXISTS messages (messageid BIGINT GENERATED BY DEFAULT AS IDENTITY"
					+ " PRIMARY KEY, userid CHARACTER VARYING, groupid CHARACTER VARYING, messagetext CHARACTER VARYING,"
					+ " messagetype CHARACTER VARYING, projectid CHARACTER VARYING)");
			store.execute(ACCOUNTS_DB, "CREATE TABLE IF NOT EXISTS groupmembers (userid CHARACTER VARYING,"
					+ " groupid CHARACTER VARYING, clientid CHARACTER VARYING)");
			store.execute(ACCOUNTS_DB, "CREATE TABLE IF NOT EXISTS pushclients (ak CHARACTER VARYING PRIMARY KEY,"
					+ " clientid CHARACTER VARYING)");
			store.execute(MEDIA_DB, "CREATE TABLE IF NOT EXISTS files (fileid CHARACTER VARYING PRIMARY KEY,"
					+ " kind CHARACTER VARYING, name CHARACTER VARYING, size BIGINT)");
		} catch (SQLException e) {
			throw new IOException(e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "commserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.start();
	}

	// ------------------------------------------------
	// Process and in-process API
	// ------------------------------------------------

	/** Starts the server on the port given as the first argument, or commserver.port, or 8080, and keeps it running. */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("commserver.port", 8080);
		int bound = start(port);
		System.out.println("comm server stand-in listening on http://localhost:" + bound);
		Thread.currentThread().join();
	}

	/** Starts the server on the loopback interface; port 0 picks a free port. Returns the bound port. */
	public static synchronized int start(int port) throws IOException {
		if (running != null) {
			throw new IllegalStateException("the comm server stand-in is already running on port " + port());
		}
		running = new CommServer(port);
		return port();
	}

	/** Stops the server and drops its data. */
	public static synchronized void stop() {
		if (running == null) {
			return;
		}
		running.http.stop(0);
		running.executor.shutdownNow();
		running.store.close();
		running = null;
	}

	/** The bound port of the running server. */
	public static synchronized int port() {
		return server().http.getAddress().getPort();
	}

	/** Runs a query with ? parameters on one of the server's databases (for checks from tests). */
	public static List<Map<String, Object>> query(String database, String sql, Object... params) throws SQLException {
		return server().store.query(database, sql, params);
	}

	/** Runs a statement with ? parameters on one of the server's databases; returns the update count. */
	public static int execute(String database, String sql, Object... params) throws SQLException {
		return server().store.execute(database, sql, params);
	}

	/** Registers a user as the register command does; returns the user id. */
	public static long addUser(String email, String password) throws SQLException {
		JsonObject retdic = server().register(email, password);
		if (retdic == null) {
			throw new IllegalStateException("a user with this email is already registered");
		}
		return retdic.get("userid").getAsLong();
	}

	private static synchronized CommServer server() {
		if (running == null) {
			throw new IllegalStateException("the comm server stand-in is not running");
		}
		return running;
	}

	// ------------------------------------------------
	// HTTP
	// ------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				serveImage(exchange, path.substring("/images/".length()));
				return;
			}
			if (path.equals("/version.json")) {
				JsonObject reply = new JsonObject();
				reply.addProperty("production", new java.math.BigDecimal(production));
				send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonObject reply;
			switch (path) {
				case "/commapi/comaction/init":
					reply = init();
					break;
				case "/commapi/comaction/llcomm":
				case "/commapi/comaction/syncDB":
					reply = protocol(requestFields(exchange), false, null);
					break;
				case "/commapi/comaction/llcommpost":
					reply = protocol(requestFields(exchange), true, null);
					break;
				case "/commapi/comaction/initPNS":
					reply = protocol(requestFields(exchange), false, "initpns");
					break;
				case "/commapi/extsvc/authenticate":
					reply = protocol(requestFields(exchange), false, "authenticate");
					break;
				case "/commapi/comaction/uploadVideo":
				case "/commapi/comaction/uploadPicture":
				case "/commapi/comaction/uploadExcel":
				case "/commapi/comaction/deleteMedia":
				case "/commapi/comaction/deleteVideo":
					reply = media(path.substring(path.lastIndexOf('/') + 1), exchange);
					break;
				default:
					send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
					return;
			}
			send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 500, "application/json; charset=utf-8",
					("{\"status\":500,\"message\":" + new JsonPrimitive(String.valueOf(e.getMessage())) + "}")
							.getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void serveImage(HttpExchange exchange, String name) throws IOException {
		String decoded = URLDecoder.decode(name, "UTF-8");
		Path file = imagesDir.resolve(decoded).normalize();
		if (decoded.isEmpty() || decoded.contains("/") || decoded.contains("\\") || !file.startsWith(imagesDir.normalize())
				|| !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = Files.probeContentType(file);
		send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
	}

	/**
	 * Fields of the query string, plus those of a form body. A POST body of any other type is
	 * taken as the dataset when the fields have none.
	 */
	private static Map<String, String> requestFields(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), fields);
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			String body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
				parseForm(body, fields);
			}
			else if (!fields.containsKey("dataset") && body.trim().length() > 0) {
				fields.put("dataset", body);
			}
		}
		return fields;
	}

	private static void parseForm(String text, Map<String, String> into) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			into.put(key, value);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	// ------------------------------------------------
	// Protocol
	// ------------------------------------------------

	private static JsonObject ack(JsonObject retdic) {
		JsonObject reply = new JsonObject();
		reply.addProperty("ret", "ACK");
		reply.add("retdic", retdic);
		return reply;
	}

	private static JsonObject nack(String code, String msg) {
		JsonObject retdic = new JsonObject();
		retdic.addProperty("code", code);
		retdic.addProperty("msg", msg);
		retdic.addProperty("error_message", msg);
		JsonObject reply = new JsonObject();
		reply.addProperty("ret", "NACK");
		reply.add("retdic", retdic);
		return reply;
	}

	private String newKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private JsonObject init() {
		String ak = newKey();
		accessKeys.add(ak);
		JsonObject retdic = new JsonObject();
		retdic.addProperty("ak", ak);
		return ack(retdic);
	}

	/**
	 * Checks the access key, decodes the dataset and runs the command. command, when given,
	 * replaces the request's own command field.
	 */
	private JsonObject protocol(Map<String, String> fields, boolean encrypted, String command) {
		String ak = fields.getOrDefault("ak", "");
		if (!accessKeys.contains(ak)) {
			return nack("INVALID_AK", "unknown access key");
		}
		if (command == null) {
			command = fields.getOrDefault("command", "");
		}
		JsonObject dataset;
		try {
			dataset = decodeDataset(fields.get("dataset"), ak, encrypted);
		} catch (GeneralSecurityException | RuntimeException e) {
			return nack("BAD_DATASET", "dataset cannot be read: " + e.getMessage());
		}
		try {
			switch (command.toLowerCase(Locale.ROOT)) {
				case "remoteselect":
					return remoteSelect(dataset);
				case "numrec":
					return numrec(dataset);
				case "remoteinsert":
					return remoteInsert(dataset);
				case "remoteupdate":
					return remoteUpdate(dataset);
				case "remotedelete":
					return remoteDelete(dataset);
				case "remotesyncdb":
					return remoteSyncDb(dataset);
				case "register":
					return registerCommand(dataset);
				case "login":
					return login(ak, dataset);
				case "logoff":
					return logoff(dataset);
				case "authenticate":
					return authenticate(dataset);
				case "initpns":
					return initPns(ak, dataset);
				case "sendmessage":
					return sendMessage(dataset);
				case "queryclientgroup":
				case "queryclientgroupother":
					return queryClientGroup(dataset);
				default:
					return nack("UNKNOWN_COMMAND", "unknown command: " + command);
			}
		} catch (SQLException e) {
			return nack("SQL_ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			return nack("BAD_REQUEST", e.getMessage());
		}
	}

	/**
	 * Plain JSON, or (when encrypted, or when the text is not JSON) Base64 of a 16-byte IV
	 * followed by AES/CBC/PKCS5Padding cipher text, keyed with the first 16 bytes of SHA-256 of
	 * the access key.
	 */
	private static JsonObject decodeDataset(String text, String ak, boolean encrypted) throws GeneralSecurityException {
		if (text == null || text.trim().isEmpty()) {
			return new JsonObject();
		}
		String json = text;
		if (encrypted || !text.trim().startsWith("{")) {
			byte[] packed = Base64.getDecoder().decode(text.trim());
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ak.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(packed, 0, 16));
			json = new String(cipher.doFinal(packed, 16, packed.length - 16), StandardCharsets.UTF_8);
		}
		return JsonParser.parseString(json).getAsJsonObject();
	}

	// dataset values may arrive as strings, numbers, or JSON text of an object or array

	private static String text(JsonObject dataset, String key) {
		JsonElement e = dataset.get(key);
		if (e == null || e.isJsonNull()) {
			return null;
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String required(JsonObject dataset, String key) {
		String value = text(dataset, key);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing " + key);
		}
		return value;
	}

	private static int number(JsonObject dataset, String key) {
		String value = text(dataset, key);
		if (value == null || value.trim().isEmpty()) {
			return 0;
		}
		return (int) Double.parseDouble(value.trim());
	}

	private static JsonElement structured(JsonObject dataset, String key) {
		JsonElement e = dataset.get(key);
		if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString().trim();
			if (s.startsWith("{") || s.startsWith("[")) {
				return JsonParser.parseString(s);
			}
		}
		return e;
	}

	private static Map<String, String> record(JsonElement e) {
		if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			e = JsonParser.parseString(e.getAsString());
		}
		if (e == null || !e.isJsonObject()) {
			throw new IllegalArgumentException("a record must be an object");
		}
		Map<String, String> record = new LinkedHashMap<String, String>();
		for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
			JsonElement v = entry.getValue();
			record.put(entry.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
		}
		return record;
	}

	private static List<String> names(JsonElement e) {
		List<String> names = new ArrayList<String>();
		if (e == null || e.isJsonNull()) {
			return names;
		}
		if (e.isJsonArray()) {
			for (JsonElement item : e.getAsJsonArray()) {
				names.add(item.getAsString().trim());
			}
		}
		else {
			for (String part : e.getAsString().split(",")) {
				String name = part.trim().replace("\"", "").replace("'", "");
				if (!name.isEmpty()) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/** Null for the built-in service; otherwise the service name, after checking the dataset's access token. */
	private String externalService(JsonObject dataset) {
		String service = text(dataset, "servicename");
		if (service == null || service.isEmpty() || service.equalsIgnoreCase(BUILT_IN_SERVICE)) {
			return null;
		}
		String token = text(dataset, "access_token");
		if (token == null || !service.toLowerCase(Locale.ROOT).equals(serviceTokens.get(token))) {
			throw new IllegalArgumentException("service " + service + " is not authenticated");
		}
		return service;
	}

	private JsonObject remoteSelect(JsonObject dataset) throws SQLException {
		String service = externalService(dataset);
		String database = required(dataset, "database");
		String table = required(dataset, "table");
		String where = text(dataset, "where");
		List<Map<String, Object>> rows = store.select(database, table, names(structured(dataset, "fields")), where,
				text(dataset, "order"), number(dataset, "limit"), number(dataset, "offset"));
		JsonObject retdic = new JsonObject();
		retdic.add("rows", gson.toJsonTree(rows));
		retdic.addProperty("count", store.count(database, table, where));
		if (service != null) {
			retdic.addProperty("access_token", text(dataset, "access_token"));
			retdic.addProperty("servicename", service);
		}
		return ack(retdic);
	}

	private JsonObject numrec(JsonObject dataset) throws SQLException {
		externalService(dataset);
		JsonObject retdic = new JsonObject();
		retdic.addProperty("count", store.count(required(dataset, "database"), required(dataset, "table"),
				text(dataset, "where")));
		return ack(retdic);
	}

	private JsonObject remoteInsert(JsonObject dataset) throws SQLException {
		externalService(dataset);
		long rowIndex = store.insert(required(dataset, "database"), required(dataset, "table"),
				record(dataset.get("rec")));
		JsonObject retdic = new JsonObject();
		retdic.addProperty(SqlStore.ROW_INDEX, rowIndex);
		retdic.addProperty("count", 1);
		return ack(retdic);
	}

	private JsonObject remoteUpdate(JsonObject dataset) throws SQLException {
		externalService(dataset);
		int changed = store.update(required(dataset, "database"), required(dataset, "table"),
				record(dataset.get("rec")), text(dataset, "where"));
		JsonObject retdic = new JsonObject();
		retdic.addProperty("count", changed);
		return ack(retdic);
	}

	private JsonObject remoteDelete(JsonObject dataset) throws SQLException {
		externalService(dataset);
		int deleted = store.delete(required(dataset, "database"), required(dataset, "table"), text(dataset, "where"));
		JsonObject retdic = new JsonObject();
		retdic.addProperty("count", deleted);
		return ack(retdic);
	}

	/**
	 * Records whose primary keys match a stored row overwrite it when forceflag or forceUpdate is
	 * "true" and are skipped otherwise; the others are inserted.
	 */
	private JsonObject remoteSyncDb(JsonObject dataset) throws SQLException {
		externalService(dataset);
		String table = text(dataset, "tablename") != null ? text(dataset, "tablename") : required(dataset, "table");
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		JsonElement list = structured(dataset, "records");
		if (list != null && list.isJsonArray()) {
			for (JsonElement item : list.getAsJsonArray()) {
				records.add(record(item));
			}
		}
		Map<String, String> schema = new LinkedHashMap<String, String>();
		JsonElement schemaJson = structured(dataset, "dbschema");
		if (schemaJson != null && schemaJson.isJsonObject()) {
			schema.putAll(record(schemaJson));
		}
		boolean overwrite = "true".equalsIgnoreCase(text(dataset, "forceflag"))
				|| "true".equalsIgnoreCase(text(dataset, "forceUpdate"));
		int[] result = store.sync(required(dataset, "database"), table, names(structured(dataset, "primarykeys")),
				records, schema, overwrite);
		JsonObject retdic = new JsonObject();
		retdic.addProperty("status", "1");
		retdic.addProperty("inserted", result[0]);
		retdic.addProperty("updated", result[1]);
		retdic.addProperty("skipped", result[2]);
		return ack(retdic);
	}

	private static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonObject register(String email, String password) throws SQLException {
		if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
			throw new IllegalArgumentException("useremail and userpassword are required");
		}
		if (!store.query(ACCOUNTS_DB, "SELECT userid FROM users WHERE useremail = ?", email).isEmpty()) {
			return null;
		}
		String rk = newKey();
		store.execute(ACCOUNTS_DB, "INSERT INTO users (useremail, passwordhash, rk) VALUES (?, ?, ?)", email, hash(password), rk);
		Object userid = store.query(ACCOUNTS_DB, "SELECT userid FROM users WHERE useremail = ?", email).get(0).get("userid");
		JsonObject retdic = new JsonObject();
		retdic.addProperty("rk", rk);
		retdic.addProperty("userid", String.valueOf(userid));
		return retdic;
	}

	private JsonObject registerCommand(JsonObject dataset) throws SQLException {
		JsonObject retdic = register(text(dataset, "useremail"), text(dataset, "userpassword"));
		if (retdic == null) {
			return nack("USER_EXISTS", "a user with this email is already registered");
		}
		return ack(retdic);
	}

	private JsonObject login(String ak, JsonObject dataset) throws SQLException {
		String email = text(dataset, "useremail");
		String password = text(dataset, "userpassword");
		List<Map<String, Object>> users = store.query(ACCOUNTS_DB,
				"SELECT userid, rk FROM users WHERE useremail = ? AND passwordhash = ?",
				email != null ? email : "", hash(password != null ? password : ""));
		if (users.isEmpty()) {
			return nack("LOGIN_FAILED", "wrong email or password");
		}
		long userid = ((Number) users.get(0).get("userid")).longValue();
		String sk = newKey();
		sessions.put(sk, userid);
		JsonObject retdic = new JsonObject();
		retdic.addProperty("ak", ak);
		retdic.addProperty("sk", sk);
		retdic.addProperty("rk", String.valueOf(users.get(0).get("rk")));
		retdic.addProperty("userid", String.valueOf(userid));
		return ack(retdic);
	}

	private JsonObject logoff(JsonObject dataset) {
		String sk = text(dataset, "sk");
		if (sk != null) {
			sessions.remove(sk);
		}
		JsonObject retdic = new JsonObject();
		retdic.addProperty("sk", "");
		return ack(retdic);
	}

	private JsonObject authenticate(JsonObject dataset) {
		String service = required(dataset, "servicename");
		String token = newKey();
		serviceTokens.put(token, service.toLowerCase(Locale.ROOT));
		JsonObject retdic = new JsonObject();
		retdic.addProperty("access_token", token);
		return ack(retdic);
	}

	// ------------------------------------------------
	// Messaging
	// ------------------------------------------------

	private JsonObject sendMessage(JsonObject dataset) throws SQLException {
		store.execute(ACCOUNTS_DB, "INSERT INTO messages (userid, groupid, messagetext, messagetype, projectid)"
				+ " VALUES (?, ?, ?, ?, ?)", text(dataset, "userid"), text(dataset, "groupid"),
				required(dataset, "messagetext"), text(dataset, "messageType"), text(dataset, "apns_projectid"));
		JsonObject retdic = new JsonObject();
		retdic.addProperty("status", "1");
		return ack(retdic);
	}

	/** Keeps the client's push token, replacing the one it sent before. */
	private JsonObject initPns(String ak, JsonObject dataset) throws SQLException {
		store.execute(ACCOUNTS_DB, "MERGE INTO pushclients (ak, clientid) KEY (ak) VALUES (?, ?)",
				ak, required(dataset, "clientid"));
		JsonObject retdic = new JsonObject();
		retdic.addProperty("status", "1");
		return ack(retdic);
	}

	private JsonObject queryClientGroup(JsonObject dataset) throws SQLException {
		String groupid = required(dataset, "groupid");
		String clientid = text(dataset, "clientid");
		if (store.query(ACCOUNTS_DB, "SELECT groupid FROM groupmembers WHERE groupid = ? AND clientid = ?",
				groupid, clientid).isEmpty()) {
			store.execute(ACCOUNTS_DB, "INSERT INTO groupmembers (userid, groupid, clientid) VALUES (?, ?, ?)",
					text(dataset, "userid"), groupid, clientid);
		}
		JsonObject retdic = new JsonObject();
		retdic.add("rows", gson.toJsonTree(store.query(ACCOUNTS_DB,
				"SELECT userid, groupid, clientid FROM groupmembers WHERE groupid = ?", groupid)));
		return ack(retdic);
	}

	// ------------------------------------------------
	// Files
	// ------------------------------------------------

	/**
	 * The upload and delete endpoints. Requests that carry an access key (all but the spreadsheet
	 * upload) must carry one this server issued.
	 */
	private JsonObject media(String endpoint, HttpExchange exchange) throws IOException {
		Map<String, FormParts.Part> parts = FormParts.parse(exchange.getRequestBody().readAllBytes(),
				exchange.getRequestHeaders().getFirst("Content-Type"));
		FormParts.Part ak = parts.get("ak");
		if (!endpoint.equals("uploadExcel") && (ak == null || !accessKeys.contains(ak.text()))) {
			return nack("INVALID_AK", "unknown access key");
		}
		try {
			switch (endpoint) {
				case "uploadVideo": {
					String id = keep("video", parts.get("file"));
					JsonObject retdic = new JsonObject();
					retdic.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + id);
					return ack(retdic);
				}
				case "uploadPicture": {
					String id = keep("picture", parts.get("filename"));
					JsonObject file = new JsonObject();
					file.addProperty("filename", id);
					JsonObject reply = new JsonObject();
					reply.addProperty("ret", "ACK");
					reply.add("file", file);
					return reply;
				}
				case "uploadExcel":
					return uploadExcel(parts);
				default: {
					FormParts.Part path = parts.get("path");
					String target = path == null ? "" : path.text();
					String id = target.substring(target.lastIndexOf('/') + 1);
					if (store.execute(MEDIA_DB, "DELETE FROM files WHERE fileid = ?", id) == 0) {
						return nack("NOT_FOUND", "no file " + target);
					}
					Files.deleteIfExists(imagesDir.resolve(id));
					JsonObject retdic = new JsonObject();
					retdic.addProperty("deleted", id);
					return ack(retdic);
				}
			}
		} catch (SQLException e) {
			return nack("SQL_ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			return nack("BAD_REQUEST", e.getMessage());
		}
	}

	/** Keeps the part's file in the images directory under a new id (with the file's extension) and lists it. */
	private String keep(String kind, FormParts.Part file) throws IOException, SQLException {
		if (file == null || file.fileName == null) {
			throw new IllegalArgumentException("no file");
		}
		int dot = file.fileName.lastIndexOf('.');
		String id = newKey() + (dot >= 0 ? file.fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "");
		Files.createDirectories(imagesDir);
		Files.write(imagesDir.resolve(id), file.data);
		store.execute(MEDIA_DB, "INSERT INTO files (fileid, kind, name, size) VALUES (?, ?, ?, ?)", id, kind,
				file.fileName, (long) file.data.length);
		return id;
	}

	private JsonObject uploadExcel(Map<String, FormParts.Part> parts) throws IOException, SQLException {
		FormParts.Part db = parts.get("dbname");
		FormParts.Part table = parts.get("table");
		if (db == null || table == null || table.text().isEmpty()) {
			throw new IllegalArgumentException("dbname and table are required");
		}
		FormParts.Part file = parts.get("file");
		List<Map<String, String>> records;
		try {
			records = FormParts.sheetRows(file == null ? new byte[0] : file.data);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		keep("excel", file);
		for (Map<String, String> record : records) {
			store.insert(db.text(), table.text(), record);
		}
		JsonObject retdic = new JsonObject();
		retdic.add("rows", gson.toJsonTree(records));
		return ack(retdic);
	}
}
