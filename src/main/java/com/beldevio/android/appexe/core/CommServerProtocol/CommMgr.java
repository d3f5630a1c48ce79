/*
 * Builds request dictionaries for a remote data server and hands them to CommMgrUtil for sending,
 * while CommServerHandler matches replies to registered callbacks by request key. Every method
 * relies on init having run first, because init creates util, callbacks and the endpoint URLs and
 * picks the secure flag from the stored release version. Data selects branch on the service name:
 * the "beldevio" service goes through the asynchronous llcomm path, and other services go through
 * remoteSelectWithAuth. That method may attach a stored token or start authentication before the
 * reply reaches the caller. Result listeners copy server errors into the current page's data and
 * then forward a CommResult whose requestId is the caller's numeric key.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import org.json.JSONArray;

public class CommMgr {

	/**
	 * Set to true by init when the "ak" preference is empty; nothing in this class sets it back to
	 * false.
	 */
	public boolean needsAuth = false;

	/**
	 * Created eagerly, but util, callbacks and the URLs stay null until init(Context) is called.
	 */
	private static final CommMgr instance = new CommMgr();

	/**
	 * Chosen by init from the release version and passed to every util send call.
	 */
	private boolean secure;

	private Context context;

	private CommHandlerFactory requestHandler;
	/**
	 * Target of login, logoff, legacy selects, messaging and sendRequest; set by init on port 8181
	 * with https when secure, or on port 8080 otherwise.
	 */
	public String llcommUrl;
	private String initUrl;
	private String initPnsUrl;
	/**
	 * Registry that holds callbacks under generated request keys and delivers results to them;
	 * replaced on every init.
	 */
	CommServerHandler callbacks;
	public static String releaseVersion;
	private CommMgrUtil util;

	/**
	 * Compares dotted versions segment by segment and returns the first nonzero Integer
	 * comparison, or 0. A missing or empty segment counts as 0, so "3.1" equals "3.1.0", and
	 * "3.0.10" against "3.1.0" stops at the second segment (0 vs 1) with -1. Non-digits are
	 * stripped, so "2b" reads as 2. A segment with no digits at all strips to "", and parseInt
	 * then throws NumberFormatException.
	 */
	public static int compareVersion(String version1, String version2) {
		String[] version1Array = version1.split("\\.");
		String[] version2Array = version2.split("\\.");
		int version1Length = version1Array.length;
		int version2Length = version2Array.length;
		int count = Math.max(version1Length, version2Length);
		int value1;
		int value2;
		for (int i = 0; i < count; i++) {
			if (i < version1Length && version1Array[i].equalsIgnoreCase("")) {
				version1Array[i] = "0";
			}
			if (i < version2Length && version2Array[i].equalsIgnoreCase("")) {
				version2Array[i] = "0";
			}

			value1 = 0;

			if (i < version1Length) {
				value1 = Integer.parseInt(version1Array[i].replaceAll("[^0-9]",
						""));
			}
			value2 = 0;
			if (i < version2Length) {
				value2 = Integer.parseInt(version2Array[i].replaceAll("[^0-9]",
						""));
			}

			int comp = Integer.valueOf(value1).compareTo(
					Integer.valueOf(value2));
			if (comp != 0) {
				return comp;
			}
		}
		return 0;
	}

	public static CommMgr getInstance() {
		return instance;
	}

	/**
	 * command is the caller's callback key; each listener parses it with Integer.parseInt to set
	 * requestId, so it must be numeric. The request is sent through sendRequest under a fresh key
	 * generated with 1001.
	 */
	private void remoteSelectWithAuth(final String serviceName,
			final String command, NSDictionary map, NSDictionary dataset,
			int actionCode) {

		final CommMgr owner = this;
		String dbcallbackKey = CommMgr.getInstance().getCallbacks()
				.generateRequestKey(1001);

		RemoteDBCallBackListener remoteDBCallBackListener = new RemoteDBCallBackListener() {

			@Override
			public void OnErrorCallback(CommServerHandler.CommResult result) {
				result.requestId = Integer.parseInt(command);
				// Error text and code are copied into the current page under __ERR_MSG__ and
				// __ERR_CODE__ before the result is forwarded, so the page can read them; with no
				// current page only the notification happens.
				DataPageLayout currentPage = PageUtils.getCurrentPage();
				if (currentPage != null) {
					String errorMsg = result.errorMessage;
					if (errorMsg != null) {
						currentPage.putPageData("__ERR_MSG__",
								new NSString(errorMsg));
					}

					String errorCode = result.errorCode;
					if (errorCode != null) {
						currentPage.putPageData("__ERR_CODE__",
								new NSString(errorCode));
					}
				}
				owner.callbacks.notifyDbResult(result);
				Logger.log("devlog", "remoteSelectwithAuth callbackRemoteSelect");
			}

			@Override
			public void onRowsResult(JSONArray rows) {
				CommServerHandler.CommResult result = owner.callbacks
						.createResult();
				result.success = true;
				result.rows = rows;
				result.requestId = Integer.parseInt(command);
				owner.callbacks.notifyDbResult(result);
				Logger.log("devlog", "remoteSelectwithAuth callbackRemoteSelect");
			}

			@Override
			public void onSuccess(int count) {
			}
		};

		CommMgr.getInstance().getCallbacks()
				.registerDbCallback(remoteDBCallBackListener, dbcallbackKey);

		// When a stored token goes with the request, the auth-retry listener takes the key: rows
		// go on as above, and an error goes to the caller and authenticates the service again.
		if (util.applyAuth(dataset, serviceName)) {
			CommMgr.getInstance().getCallbacks().registerDbCallback(new RemoteDBCallBackListener() {

				@Override
				public void OnErrorCallback(CommServerHandler.CommResult result) {
					result.requestId = Integer.parseInt(command);
					owner.callbacks.notifyDbResult(result);
					// startAuth's return value becomes the command passed to authenticate, which
					// passes it on as the callback key for the authentication reply.
					String endPointName = util.startAuth(serviceName, map, dataset, command);
					NSDictionary map1 = new NSDictionary();
					map1.put("servicename", new NSString(serviceName));
					owner.authenticate(endPointName, map1, serviceName);
				}

				@Override
				public void onRowsResult(JSONArray rows) {
					remoteDBCallBackListener.onRowsResult(rows);
				}

				@Override
				public void onSuccess(int count) {
				}
			}, dbcallbackKey);
		}

		// applyAuth has already run on dataset at this point, so anything it added to dataset goes
		// out with the request.
		map.put("dataset", dataset);
		sendRequest(map, actionCode, dbcallbackKey, serviceName);
	}

	// common legacy

	private void sendLegacy(NSDictionary map, int actionCode, String callbackKey) {
		util.sendAsync(llcommUrl, map, actionCode, callbackKey, secure, null,
				null);
	}

	// common
	public void authenticate(String command, NSDictionary map, String serviceName) {
		String baseUrl = this.context.getSharedPreferences("CommSettings", 0)
				.getString("BaseURL", "");
		String endpoint = ":8080/commapi/extsvc/authenticate";
		String hostUrl = baseUrl + endpoint;
		util.sendAndWait(hostUrl, map, 8, command,
				secure, serviceName);
	}

	public String getLlcommUrl() {
		return llcommUrl;
	}

	/**
	 * Sends a "numrec" command through the asynchronous legacy path; order and where are added
	 * only when they are non-null.
	 */
	public void getNumberOfRecords(String servicename, String table,
			String whereclause, String callbackKey, String orderBy,
			int actionCode) {

		NSDictionary map = new NSDictionary();

		map.put("command", new NSString("numrec"));

		NSDictionary dataset = new NSDictionary();
		dataset.put("servicename", new NSString(servicename));
		dataset.put("database", new NSString(util.getDbName()));

		if (orderBy != null) {
			dataset.put("order", new NSString(orderBy));
		}

		dataset.put("table", new NSString(table));

		if (whereclause != null) {
			dataset.put("where", new NSString(whereclause));
		}
		map.put("dataset", dataset);

		sendLegacy(map, actionCode, callbackKey);
	}

	/**
	 * Requests a count as a remoteselect limited to 100. The count arrives through the listener's
	 * onSuccess and reaches the caller through notifyCountResult under the numeric callbackKey.
	 */
	public void getNumberOfRecordsPlugin(final String servicename,
			String table, String whereClause, final String callbackKey,
			final int actionCode) {

		NSDictionary coreMap = new NSDictionary();

		coreMap.put("command", new NSString("remoteselect"));
		NSDictionary dataset = new NSDictionary();
		dataset.put("servicename", new NSString(servicename));
		dataset.put("database", new NSString(util.getDbName()));
		dataset.put("limit", new NSString(Integer.toString(100)));

		dataset.put("table", new NSString(table));

		// Where clause
		if (whereClause == null
				|| whereClause.equalsIgnoreCase("NOT_USED")) {
			dataset.put("where", new NSString(""));
		} else {
			dataset.put("where", new NSString(whereClause));
		}

		final CommMgr owner = CommMgr.getInstance();
		String dbCallbackKey = owner.getCallbacks().generateRequestKey(1);

		// startAuth is called before the branch below, so the authentication key exists whichever
		// way the branch goes.
		String authCallbackKey = util.startAuth(servicename, coreMap, dataset,
				callbackKey);

		RemoteDBCallBackListener dbListener = new RemoteDBCallBackListener() {

			@Override
			public void OnErrorCallback(CommServerHandler.CommResult result) {
				Logger.log("devlog", "getNumberOfRecordsPlugin : OnErrorCallback");
				result.success = false;
				result.count = 0;
				result.requestId = Integer.parseInt(callbackKey);
				DataPageLayout currentPage = PageUtils.getCurrentPage();
				if (currentPage != null) {
					String errorMsg = result.errorMessage;
					if (errorMsg != null) {
						currentPage.putPageData("__ERR_MSG__",
								new NSString(errorMsg));
					}

					String errorCode = result.errorCode;
					if (errorCode != null) {
						currentPage.putPageData("__ERR_CODE__",
								new NSString(errorCode));
					}
				}
				CommMgr.this.callbacks.notifyCountResult(result);
			}

			@Override
			public void onRowsResult(JSONArray rows) {
			}

			@Override
			public void onSuccess(int count) {
				CommServerHandler.CommResult result = CommMgr.this.callbacks
						.createResult();
				result.success = true;
				result.count = count;
				result.requestId = Integer.parseInt(callbackKey);
				CommMgr.this.callbacks.notifyCountResult(result);
			}
		};

		owner.getCallbacks().registerDbCallback(dbListener, dbCallbackKey);
		boolean authenticated = util.applyAuth(dataset, servicename);
		// Without an applied token this call only starts authentication and sends no data request.
		// When it is authenticated, fields is set to empty and dataset is attached just before
		// sending.
		if (!authenticated) {
			NSDictionary map1 = new NSDictionary();
			map1.put("servicename", new NSString(servicename));
			authenticate(authCallbackKey, map1, servicename);
		} else {
			dataset.put("fields", new NSString(""));
			coreMap.put("dataset", dataset);
			sendRequest(coreMap, actionCode, dbCallbackKey, servicename);
		}
	}

	public CommServerHandler getCallbacks() {
		return callbacks;
	}

	public CommHandlerFactory getRequestHandler() {
		return requestHandler;
	}

	// this one has fields removed though
	public void remoteSelectFromAction(String where, String servicename,
			String table, String callbackKey) {
		Logger.log("devlog", "called called from action");
		if (servicename.equalsIgnoreCase("beldevio")) {
			NSDictionary map = new NSDictionary();
			map.put("command", new NSString("remoteselect"));
			NSDictionary dataset = new NSDictionary();
			dataset.put("servicename", new NSString(servicename));
			dataset.put("database", new NSString(util.getDbName()));
			dataset.put("table", new NSString(table));
			dataset.put("where", new NSString(where));
			map.put("dataset", dataset);
			sendLegacy(map, 9,
					callbackKey);
		}
	}

	public void init(Context context) {
		this.context = context;
		// initialize util
		util = CommMgrUtil.getInstance();
		util.setContext(context);
		String baseUrl = this.context.getSharedPreferences("CommSettings", 0).getString("BaseURL", "");
		releaseVersion = this.context.getSharedPreferences("CommSettings", 0).getString("releaseversion", "");
		// For example, a stored "3.2" compares as 3 equal, then 2 > 1, giving 1, so secure is
		// true; "3.0.9" stops at 0 < 1 and stays insecure.
		if (compareVersion(releaseVersion, "3.1.0") >= 0) {
			secure = true;
		} else {
			secure = false;
		}
		if (secure) {
			baseUrl = baseUrl.replaceFirst("^http://", "https://");
			llcommUrl = baseUrl + ":8181/commapi/comaction/llcomm";
			initUrl = baseUrl + ":8181/commapi/comaction/init";
			initPnsUrl = baseUrl + ":8181/commapi/comaction/initPNS";
		} else {
			llcommUrl = this.context.getSharedPreferences("CommSettings", 0)
					.getString("BaseURL", "")
					+ ":8080/commapi/comaction/llcomm";
			initUrl = this.context.getSharedPreferences("CommSettings", 0)
					.getString("BaseURL", "")
					+ ":8080/commapi/comaction/init";
			initPnsUrl = this.context.getSharedPreferences("CommSettings", 0)
					.getString("BaseURL", "")
					+ ":8080/commapi/comaction/initPNS";
		}

		// callbacks must exist before the factory that receives it, and before any method calls
		// getCallbacks().
		callbacks = new CommServerHandler();
		requestHandler = new CommHandlerFactory(callbacks);
		String didString = this.context.getSharedPreferences("CommSettings", 0)
				.getString("did", "");
		// The device's ANDROID_ID is stored as "did" only when no value is saved yet, so a stored
		// did is never replaced.
		if (didString.length() <= 0) {

			String loDid = Settings.Secure.getString(
					this.context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			util.savePreference("did", loDid);
		}

		String akStr = this.context.getSharedPreferences(
				"CommSettings", 0).getString("ak", "");
		if (akStr.length() <= 0) {
			needsAuth = true;
		}
	}

	public boolean isNeedsAuth() {
		return needsAuth;
	}

	/**
	 * Whether init has run with a comm server address (the BaseURL preference) to talk to.
	 */
	public boolean isConnected() {
		return context != null && llcommUrl != null
				&& context.getSharedPreferences("CommSettings", 0).getString("BaseURL", "").length() > 0;
	}

	public void login(String callbackKey, String applicationId,
			String username, String password) {
		NSDictionary map = new NSDictionary();
		map.put("servicename", new NSString(applicationId));
		map.put("useremail", new NSString(username));
		map.put("userpassword", new NSString(password));
		// Sends action 1 with the application id and credentials in the map.
		util.sendAsync(llcommUrl, map, 1,
				callbackKey, secure, null, null);
	}

	public void logoff(String callbackKey) {
		// Action 5 carries no map; only the callback key identifies the request.
		util.sendAsync(llcommUrl, null, 5,
				callbackKey, secure, null, null);
	}

	// ------------------------------------------------
	// Async request methods
	// -----------------------------------------------

	/**
	 * Sends the session init request; the callback receives the reply, which also stores the
	 * access key.
	 */
	public boolean setRemoteActionsCallback(RemoteActionsCallback remoteActionsCallback) {
		// The callback is registered under the key before the send starts, so it is already in
		// place when the reply is matched.
		String requestKey = CommMgr.getInstance().getCallbacks()
				.generateRequestKey(1);
		callbacks.registerActionCallback(remoteActionsCallback, requestKey);
		util.sendAsync(initUrl, null, -1,
				requestKey, secure, null, null);
		return true;
	}

	/**
	 * Same pattern as the init request, sent to initPnsUrl with action 11.
	 */
	public boolean queryInitPns(RemoteActionsCallback remoteActionsCallback) {
		String requestKey = CommMgr.getInstance().getCallbacks()
				.generateRequestKey(1);
		callbacks.registerActionCallback(remoteActionsCallback, requestKey);
		util.sendAsync(initPnsUrl, null, 11,
				requestKey, secure, null, null);
		return true;
	}

	public void setUserCredentials(String username, String password,
			String callbackKey) {
		// The credentials are written to preferences first; the action 0 request that follows
		// carries no map.
		util.savePreference("useremail", username);
		util.savePreference("userpassword", password);
		util.sendAsync(llcommUrl, null, 0,
				callbackKey, secure, null, null);
	}

	// send
	public void sendRequest(NSDictionary map, int actionCode,
			String callbackKey, String servicename) {
		// The single exit for authenticated selects and counts; unlike sendLegacy it goes through
		// util.sendAndWait and passes the service name.
		util.sendAndWait(llcommUrl, map, actionCode, callbackKey, secure,
				servicename);
	}

	public boolean sendMessage(
			RemoteActionsCallback remoteActionsCallback, String userId,
			String messagetext, String messageType, String toGroup) {

		String requestKey = CommMgr.getInstance().getCallbacks()
				.generateRequestKey(1);

		callbacks.registerActionCallback(remoteActionsCallback, requestKey);

		a_2 map = new a_2();

		map.put("userid", userId);

		map.put("groupid", toGroup);

		map.put("messagetext", messagetext);

		map.put("messageType", messageType);

		// The project id is read through AppMgr's context rather than the one stored by init.
		SharedPreferences settings = AppMgr.getInstance().getContext()
				.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
		String apns_projectid = settings.getString("projectid", "");

		map.put("apns_projectid", apns_projectid);

		// Action 13 posts the message under the registered request key.
		util.sendAsync(llcommUrl, map, 13,
				requestKey, secure, null, null);
		return true;
	}

	public boolean queryClientGroup(RemoteActionsCallback remoteActionsCallback,
											String userId, String clientId, String groupId) {

		String requestKey = CommMgr.getInstance().getCallbacks()
				.generateRequestKey(1);
		callbacks.registerActionCallback(remoteActionsCallback, requestKey);
		a_2 map = new a_2();

		map.put("userid", userId);

		map.put("groupid", groupId);

		map.put("clientid", clientId);

		// Action 12; queryClientGroupOther differs only in its key prefix (19) and action 14.
		util.sendAsync(llcommUrl, map, 12,
				requestKey, secure, null, null);
		return true;
	}

	public boolean queryClientGroupOther(RemoteActionsCallback remoteActionsCallback, String userId, String clientId, String groupId) {

		String requestKey = CommMgr.getInstance().getCallbacks()
				.generateRequestKey(19);
		callbacks.registerActionCallback(remoteActionsCallback, requestKey);
		a_2 map = new a_2();

		map.put("userid", userId);

		map.put("groupid", groupId);

		map.put("clientid", clientId);

		util.sendAsync(llcommUrl, map, 14,
				requestKey, secure, null, null);
		return true;
	}

	// Paged remote select
	public void remoteSelectPaged(final String servicename, String table,
			String whereclause, String orderBy, String fields,
			final String callbackKey, final int actionCode, int limit, int offset) {

		NSDictionary coreMap = new NSDictionary();

		coreMap.put("command", new NSString("remoteselect"));
		NSDictionary dataset = new NSDictionary();
		dataset.put("servicename", new NSString(servicename));
		dataset.put("database", new NSString(util.getDbName()));
		// limit is sent only when it is nonzero and the order text does not already contain
		// "LIMIT". With orderBy "id DESC LIMIT 5" and limit 20 no limit key is added; with orderBy
		// null and limit 20 it is "20"; with limit 0 it is never added. offset is always sent.
		if (orderBy != null && !orderBy.contains("LIMIT")
				&& !(limit == 0)) {
			dataset.put("limit", new NSString(Integer.toString(limit)));
		}
		if (orderBy == null && !(limit == 0)) {
			dataset.put("limit", new NSString(Integer.toString(limit)));
		}
		dataset.put("offset", new NSString(Integer.toString(offset)));
		dataset.put("table", new NSString(table));
		// Order orderby
		if (orderBy != null) {
			dataset.put("order", new NSString(orderBy));
		}

		// Fields
		if (fields != null) {
			dataset.put("fields", new NSString(fields));
		}

		// Where clause
		if (whereclause != null
				&& !whereclause.equalsIgnoreCase("NOT_USED")
				&& !whereclause.trim().equalsIgnoreCase("")) {
			dataset.put("where", new NSString(whereclause));
		}
		// Only "beldevio" goes the legacy route. Other services go through remoteSelectWithAuth,
		// where callbackKey becomes the numeric command that sets requestId.
		if (servicename.equalsIgnoreCase("beldevio")) {
			coreMap.put("dataset", dataset);

			// LegacySupport
			sendLegacy(coreMap, actionCode, callbackKey);
		} else {
			remoteSelectWithAuth(servicename, callbackKey, coreMap, dataset,
					actionCode);
		}

	}

}
