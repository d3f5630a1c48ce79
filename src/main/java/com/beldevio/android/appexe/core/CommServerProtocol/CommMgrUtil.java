package com.beldevio.android.appexe.core.CommServerProtocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the comm layer: conversion between JSON and property-list dictionaries, the remote
 * database name, the "CommSettings" preferences, and the sender that builds each request, sends it
 * over HTTP on a worker thread and hands the reply, on the main thread, to the handler that
 * CommHandlerFactory makes for the request type.
 * <p>
 * A request is sent with the fields llcommand=sndmsg, ak, command, version, os=android, dataset
 * (JSON text) and project_id. Before release version 4.0, and for every URL other than the llcomm
 * one, the fields go in the query string of a GET. From 4.0 on, a request to the llcomm URL is a
 * form POST to that URL plus "post", with the fields passed through CryptoUtils.encryptParams.
 * <p>
 * A select for an external service (any service other than the built-in "beldevio") needs the
 * service's access token in its dataset. Requests that lack it are held until an authentication
 * answers with a token (startAuth, applyAuth, flushPending).
 */
public class CommMgrUtil {

	private static final String PREFS = "CommSettings";
	private static final String TOKEN_PREFS = "ext_service_accesstoken";
	private static final String CODE_PREFS = "ext_service_codes";
	private static final String BUILT_IN_SERVICE = "beldevio";
	private static final int TIMEOUT_MS = 55000;

	private static final CommMgrUtil instance = new CommMgrUtil();

	private Context context;

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "comm-sender");
			t.setDaemon(true);
			return t;
		}
	});

	/** Requests waiting for the access token of their service. */
	private final List<PendingRequest> pending = new ArrayList<PendingRequest>();

	/** Lower-case names of the services whose authentication has been sent and not answered. */
	private final Set<String> authInProgress = new HashSet<String>();

	private static class PendingRequest {
		String url;
		NSDictionary payload;
		NSDictionary dataset;
		int actionCode;
		String callbackKey;
		boolean secure;
		String serviceName;
		String authKey;
	}

	private CommMgrUtil() {
	}

	public static CommMgrUtil getInstance() {
		return instance;
	}

	// ------------------------------------------------
	// JSON and dictionaries
	// ------------------------------------------------

	/**
	 * Strings become NSString, whole numbers and decimals NSNumber, booleans a boolean NSNumber,
	 * objects NSDictionary and arrays NSArray. A JSON null becomes an empty NSString. A null
	 * object gives an empty dictionary.
	 */
	public static NSDictionary jsonToMap(JSONObject json) {
		NSDictionary map = new NSDictionary();
		if (json == null) {
			return map;
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toPlist(json.opt(key)));
		}
		return map;
	}

	private static NSObject toPlist(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return new NSString("");
		}
		if (value instanceof JSONObject) {
			return jsonToMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			NSObject[] items = new NSObject[array.length()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toPlist(array.opt(i));
			}
			return new NSArray(items);
		}
		if (value instanceof Boolean) {
			return new NSNumber(((Boolean) value).booleanValue());
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return new NSNumber(((Number) value).longValue());
		}
		if (value instanceof Number) {
			return new NSNumber(((Number) value).doubleValue());
		}
		return new NSString(value.toString());
	}

	/**
	 * NSString becomes a string, an integer NSNumber a long, a real one a double, a boolean one a
	 * boolean, NSDictionary an object and NSArray an array. Any other value is written in its
	 * string form. Keys with a null value are left out.
	 */
	public JSONObject toJson(NSDictionary map) throws JSONException {
		JSONObject json = new JSONObject();
		if (map == null) {
			return json;
		}
		for (String key : map.allKeys()) {
			Object value = toJsonValue(map.objectForKey(key));
			if (value != null) {
				json.put(key, value);
			}
		}
		return json;
	}

	private Object toJsonValue(NSObject value) throws JSONException {
		if (value == null) {
			return null;
		}
		if (value instanceof NSDictionary) {
			return toJson((NSDictionary) value);
		}
		if (value instanceof NSArray) {
			JSONArray array = new JSONArray();
			for (NSObject item : ((NSArray) value).getArray()) {
				Object converted = toJsonValue(item);
				array.put(converted != null ? converted : JSONObject.NULL);
			}
			return array;
		}
		if (value instanceof NSNumber) {
			NSNumber number = (NSNumber) value;
			if (number.isBoolean()) {
				return number.boolValue();
			}
			if (number.isInteger()) {
				return number.longValue();
			}
			return number.doubleValue();
		}
		if (value instanceof NSString) {
			return ((NSString) value).getContent();
		}
		return value.toString();
	}

	// ------------------------------------------------
	// Settings
	// ------------------------------------------------

	/** Keeps the application context of the given context; the preferences are read through it. */
	public void setContext(Context context) {
		if (context == null) {
			return;
		}
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/**
	 * The remote database of the project: "db_" plus the project id, with "_release" added when
	 * the project state is release. Project 42 in release gives "db_42_release".
	 */
	public String getDbName() {
		SharedPreferences prefs = prefs();
		String name = "db_" + prefs.getString("projectid", "");
		if (prefs.getString("projectstate", "").equalsIgnoreCase("release")) {
			name = name + "_release";
		}
		return name;
	}

	/** Writes a string to the "CommSettings" preferences. */
	public void savePreference(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	/** Writes a boolean to the "CommSettings" preferences. */
	public void savePreference(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	private SharedPreferences prefs() {
		return prefs(PREFS);
	}

	private SharedPreferences prefs(String file) {
		if (context == null) {
			throw new IllegalStateException("CommMgrUtil.setContext was not called");
		}
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	// ------------------------------------------------
	// Sending
	// ------------------------------------------------

	/**
	 * Sends a request and returns at once. serviceName, when given, adds that service's stored
	 * access token to the dataset. viewName is passed to CommHandlerFactory.createHandler; for a
	 * file upload (type 4) it names the view that receives the file id. The reply goes to the
	 * handler made for actionCode under callbackKey.
	 */
	public void sendAsync(String url, NSDictionary payload, int actionCode, String callbackKey,
			boolean secure, String serviceName, String viewName) {
		NSDictionary dataset = datasetOf(payload);
		if (dataset != null && serviceName != null) {
			applyToken(dataset, serviceName);
		}
		send(url, payload, actionCode, callbackKey, secure, viewName);
	}

	/**
	 * Sends a request once its service may be reached. A request whose dataset is for an external
	 * service without a stored access token waits: it is held, an authentication of the service is
	 * sent unless one is already under way, and the request goes out when the token arrives. If
	 * the authentication fails, the request's callback receives a NACK with code "AUTH_FAILED".
	 */
	public void sendAndWait(String url, NSDictionary payload, int actionCode, String callbackKey,
			boolean secure, String serviceName) {
		NSDictionary dataset = datasetOf(payload);
		if (dataset == null || applyAuth(dataset, serviceName)) {
			send(url, payload, actionCode, callbackKey, secure, null);
			return;
		}
		PendingRequest request = new PendingRequest();
		request.url = url;
		request.payload = payload;
		request.dataset = dataset;
		request.actionCode = actionCode;
		request.callbackKey = callbackKey;
		request.secure = secure;
		request.serviceName = serviceName;
		boolean startNow;
		synchronized (pending) {
			startNow = authInProgress.add(serviceName.toLowerCase());
			if (startNow) {
				request.authKey = registerAuthCallback(serviceName);
			}
			pending.add(request);
		}
		if (startNow) {
			NSDictionary authMap = new NSDictionary();
			authMap.put("servicename", new NSString(serviceName));
			CommMgr.getInstance().authenticate(request.authKey, authMap, serviceName);
		}
	}

	/**
	 * Prepares a count for an external service that may need authenticating first. The request
	 * (core with dataset) is held as a count request (type 3) under callbackKey, and a callback is
	 * registered under the returned key for the authentication reply. The caller then either sends
	 * the request itself when applyAuth succeeds, which drops the held copy, or sends the
	 * authentication under the returned key; the held request goes out when the token arrives.
	 */
	public String startAuth(String service, NSDictionary core, NSDictionary dataset, String callbackKey) {
		String url = CommMgr.getInstance().getLlcommUrl();
		PendingRequest request = new PendingRequest();
		request.url = url;
		request.payload = core;
		request.dataset = dataset;
		request.actionCode = 3;
		request.callbackKey = callbackKey;
		request.secure = url != null && url.startsWith("https");
		request.serviceName = service;
		synchronized (pending) {
			authInProgress.add(service.toLowerCase());
			request.authKey = registerAuthCallback(service);
			pending.add(request);
		}
		return request.authKey;
	}

	/**
	 * Puts the service's access token into the dataset under "access_token" and returns true, or
	 * returns false when no token is stored. The built-in service needs no token and always gives
	 * true. When it returns true, any held copy of this dataset is dropped, because the caller
	 * sends it now.
	 */
	public boolean applyAuth(NSDictionary dataset, String service) {
		if (!applyToken(dataset, service)) {
			return false;
		}
		synchronized (pending) {
			Iterator<PendingRequest> it = pending.iterator();
			while (it.hasNext()) {
				PendingRequest request = it.next();
				if (request.dataset == dataset) {
					it.remove();
					CommServerHandler callbacks = CommMgr.getInstance().getCallbacks();
					if (callbacks != null) {
						callbacks.removeActionCallback(request.authKey);
					}
					if (!hasPending(request.serviceName)) {
						authInProgress.remove(request.serviceName.toLowerCase());
					}
				}
			}
		}
		return true;
	}

	/** Sends every held request whose service now has an access token. */
	public void flushPending() {
		List<PendingRequest> ready = new ArrayList<PendingRequest>();
		synchronized (pending) {
			Iterator<PendingRequest> it = pending.iterator();
			while (it.hasNext()) {
				PendingRequest request = it.next();
				if (accessToken(request.serviceName).length() > 0) {
					it.remove();
					ready.add(request);
				}
			}
		}
		for (PendingRequest request : ready) {
			applyToken(request.dataset, request.serviceName);
			request.payload.put("dataset", request.dataset);
			send(request.url, request.payload, request.actionCode, request.callbackKey, request.secure, null);
		}
	}

	private boolean hasPending(String service) {
		for (PendingRequest request : pending) {
			if (request.serviceName.equalsIgnoreCase(service)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBuiltIn(String service) {
		return service == null || service.length() == 0 || service.equalsIgnoreCase(BUILT_IN_SERVICE);
	}

	private String accessToken(String service) {
		return prefs(TOKEN_PREFS).getString(service, "");
	}

	private boolean applyToken(NSDictionary dataset, String service) {
		if (isBuiltIn(service)) {
			return true;
		}
		String token = accessToken(service);
		if (token.length() == 0) {
			return false;
		}
		dataset.put("access_token", new NSString(token));
		return true;
	}

	/**
	 * The callback stores the token of a successful authentication and sends the held requests.
	 * On failure the held requests of the service are answered with a NACK.
	 */
	private String registerAuthCallback(final String service) {
		CommServerHandler callbacks = CommMgr.getInstance().getCallbacks();
		String authKey = callbacks.generateRequestKey(1);
		callbacks.registerActionCallback(new RemoteActionsCallback() {
			@Override
			public void commMgrCallback(CommServerHandler.CommResult result) {
				boolean ok = result.success && result.authValue != null && result.authValue.length() > 0;
				if (ok) {
					prefs(TOKEN_PREFS).edit().putString(service, result.authValue).apply();
					prefs(CODE_PREFS).edit().putString(service, "notused").apply();
				}
				List<PendingRequest> failed = new ArrayList<PendingRequest>();
				synchronized (pending) {
					authInProgress.remove(service.toLowerCase());
					if (!ok) {
						Iterator<PendingRequest> it = pending.iterator();
						while (it.hasNext()) {
							PendingRequest request = it.next();
							if (request.serviceName.equalsIgnoreCase(service)) {
								it.remove();
								failed.add(request);
							}
						}
					}
				}
				if (ok) {
					flushPending();
				}
				for (PendingRequest request : failed) {
					deliver(request.actionCode, request.callbackKey, null, true, authFailedReply(service));
				}
			}
		}, authKey);
		return authKey;
	}

	private static String authFailedReply(String service) {
		try {
			JSONObject retdic = new JSONObject();
			retdic.put("code", "AUTH_FAILED");
			retdic.put("msg", "authentication of " + service + " failed");
			JSONObject reply = new JSONObject();
			reply.put("ret", "NACK");
			reply.put("retdic", retdic);
			return reply.toString();
		} catch (JSONException e) {
			return "{\"ret\":\"NACK\"}";
		}
	}

	private static NSDictionary datasetOf(NSDictionary payload) {
		if (payload == null) {
			return null;
		}
		NSObject dataset = payload.objectForKey("dataset");
		return dataset instanceof NSDictionary ? (NSDictionary) dataset : null;
	}

	private void send(final String url, NSDictionary payload, final int actionCode,
			final String callbackKey, final boolean secure, final String viewName) {
		if (url == null) {
			Logger.log("CommMgrUtil", "no server URL; CommMgr.init was not called");
			deliver(actionCode, callbackKey, viewName, false, null);
			return;
		}
		final Map<String, String> params;
		try {
			params = buildParams(payload, actionCode);
		} catch (JSONException e) {
			Logger.error(e);
			deliver(actionCode, callbackKey, viewName, false, null);
			return;
		}
		final boolean post = url.endsWith("/llcomm") && isPostVersion();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String reply = exchange(url, params, post, secure);
				deliver(actionCode, callbackKey, viewName, reply != null, reply);
			}
		});
	}

	/**
	 * The command is the payload's "command", or else the one of the request type. The dataset is
	 * the payload's "dataset" (a dictionary or JSON text), or else the payload without "command".
	 * Without a payload, a register (type 0) sends the stored useremail and userpassword, a logoff
	 * (type 5) the stored session key, an initPNS (type 11) the stored push token as clientid, any
	 * other type an empty dataset.
	 */
	private Map<String, String> buildParams(NSDictionary payload, int actionCode) throws JSONException {
		SharedPreferences prefs = prefs();
		NSObject dataset;
		String command = null;
		if (payload != null) {
			if (payload.containsKey("command")) {
				command = payload.objectForKey("command").toString();
			}
			if (payload.containsKey("dataset")) {
				dataset = payload.objectForKey("dataset");
			}
			else {
				NSDictionary copy = new NSDictionary();
				for (String key : payload.allKeys()) {
					if (!key.equals("command")) {
						copy.put(key, payload.objectForKey(key));
					}
				}
				dataset = copy;
			}
		}
		else {
			NSDictionary fields = new NSDictionary();
			if (actionCode == 0) {
				fields.put("useremail", new NSString(prefs.getString("useremail", "")));
				fields.put("userpassword", new NSString(prefs.getString("userpassword", "")));
			}
			else if (actionCode == 5) {
				fields.put("sk", new NSString(prefs.getString("sk", "")));
			}
			else if (actionCode == 11) {
				fields.put("clientid", new NSString(prefs.getString("pushnoti", "")));
			}
			dataset = fields;
		}
		if (command == null) {
			command = commandOf(actionCode);
		}

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("llcommand", "sndmsg");
		params.put("ak", prefs.getString("ak", ""));
		params.put("command", command);
		params.put("version", prefs.getString("versionApp", ""));
		params.put("os", "android");
		params.put("dataset", dataset instanceof NSDictionary
				? toJson((NSDictionary) dataset).toString()
				: String.valueOf(dataset));
		params.put("project_id", prefs.getString("projectid", ""));
		return params;
	}

	private static String commandOf(int actionCode) {
		switch (actionCode) {
			case -1:
				return "init";
			case 0:
				return "register";
			case 1:
				return "login";
			case 5:
				return "logoff";
			case 8:
				return "authenticate";
			case 11:
				return "initpns";
			case 12:
				return "queryclientgroup";
			case 13:
				return "sendmessage";
			case 14:
				return "queryclientgroupother";
			default:
				return "";
		}
	}

	private static boolean isPostVersion() {
		String version = CommMgr.releaseVersion;
		if (version == null || version.length() == 0) {
			return false;
		}
		try {
			return CommMgr.compareVersion(version, "4.0") >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Returns the reply body of a 2xx answer, or null when the exchange fails. */
	private String exchange(String url, Map<String, String> params, boolean post, boolean secure) {
		HttpURLConnection connection = null;
		try {
			String target = post ? url + "post" : url + "?" + formEncode(params);
			connection = (HttpURLConnection) new URL(target).openConnection();
			if (secure && connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(pinnedSocketFactory());
			}
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			if (post) {
				byte[] body = formEncode(CryptoUtils.getInstance().encryptParams(params)).getBytes(StandardCharsets.UTF_8);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				Logger.log("CommMgrUtil", "HTTP " + status + " from " + url);
				return null;
			}
			return readAll(connection.getInputStream());
		} catch (IOException e) {
			Logger.error(e);
			return null;
		} catch (GeneralSecurityException e) {
			Logger.error(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static SSLSocketFactory pinnedSocketFactory() throws GeneralSecurityException {
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, new TrustManager[] { new CertTrustManager(EncodedBlobs.encodedBlobs) }, null);
		return sslContext.getSocketFactory();
	}

	private static String formEncode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
		}
		return sb.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * On the main thread, makes the handler for the request type and posts the reply to it: what
	 * 1 with the reply text, or what 0 when the exchange failed. Types without a handler and
	 * requests without a key are dropped.
	 */
	private void deliver(final int actionCode, final String callbackKey, final String viewName,
			final boolean ok, final String reply) {
		if (callbackKey == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CommHandlerFactory factory = CommMgr.getInstance().getRequestHandler();
				Handler handler = factory != null ? factory.createHandler(actionCode, callbackKey, viewName) : null;
				if (handler == null) {
					Logger.log("CommMgrUtil", "no reply handler for request type " + actionCode);
					return;
				}
				handler.sendMessage(handler.obtainMessage(ok ? 1 : 0, reply));
			}
		});
	}
}
