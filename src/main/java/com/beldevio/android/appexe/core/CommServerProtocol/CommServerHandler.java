/*
 * Turns forwarded server replies into CommResult objects and delivers them to callbacks registered
 * under the request key. handleMessage routes on arg1, the request type, and uses arg2, the key,
 * and obj, the JSON reply string. Each parser reads a top-level object with "ret" set to ACK or
 * NACK and an optional "retdic" dictionary. Login-style types store keys or the login status in
 * preferences before dispatching. Types 3 and 10 deliver through dbCallbacks, type 4 goes to
 * ActionMgr and the rest go through actionCallbacks. A callback must be registered before its
 * reply arrives, because delivery removes it and later replies for that key are dropped.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.ExtPrefs;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommServerHandler extends Handler {

	/**
	 * Keyed by the request key text; dispatchCallback looks entries up with
	 * String.valueOf(requestId). The map is created lazily on first registration, so it can be
	 * null.
	 */
	private HashMap<String, RemoteActionsCallback> actionCallbacks;
	/**
	 * Used for count replies (type 3) and row replies (type 10); also created lazily.
	 */
	private HashMap<String, RemoteDBCallBackListener> dbCallbacks;
	/**
	 * Gates logMessage and logError, and the parsers' own error logging.
	 */
	public boolean debugEnabled = true;


	/**
	 * Fields a parser does not set keep Java defaults: null, 0 or false. So success is false
	 * unless a parser explicitly sets it.
	 */
	public class CommResult {
		public String accessKey;
		public String sessionKey;
		public String refreshKey;
		public String userId;
		public String errorCode;
		public String errorMessage;
		public int status;
		public boolean success;
		public NSDictionary dataMap;
		public JSONArray rows;
		public int requestId;
		public String errorDetail;
		public int count;
		public String authValue;
		/** The params of the action a locally made result answers. */
		public NSDictionary params;
	}

	public CommResult createResult() {
		CommResult r = new CommResult();
		return r;
	}

	/**
	 * Success needs ret ACK and a "file" dictionary whose first entry can be bound to a camera
	 * view. An ACK without "file" still ends with status -1 and success false. The result goes to
	 * ActionMgr rather than dispatchCallback, so no action callback is consumed.
	 */
	private void processFileResponse(int arg0, int arg2, int viewId, Object response) {
		CommResult result = createResult();
		result.requestId = arg2;
		String answer = (String) response;
		boolean success = false;
		JSONTokener jsonTokener = new JSONTokener(answer);
		try {
			Object json = jsonTokener.nextValue();
			// A top-level value that is not an object skips every branch and leaves success false
			// with status 0.
			if (json.getClass().equals(JSONObject.class)) {
				JSONObject json1 = new JSONObject((String) answer);
				try {
					String ret = json1.getString("ret");
					if (ret.contentEquals("ACK")) {
						result.success = true;
						json1 = new JSONObject(answer);
						if (json1.has("file")) {
							jsonTokener = new JSONTokener((String) answer);
							JSONObject fileValues = (JSONObject) jsonTokener.nextValue();
							fileValues = (JSONObject) fileValues.get("file");
							NSDictionary filemap = CommMgrUtil.jsonToMap(fileValues);
							// viewId comes from msg.what, which DbResponseHandler fills from its
							// dbAction.
							success = bindImageToView(filemap, viewId);
						}
						if (success) {
							result.success = true;
						}
						else {
							result.status = -1;
							result.success = false;
						}
					}
					else if (ret.contentEquals("NACK")) {
						result.status = -1;
						result.success = false;
					}
				} catch (JSONException e) {
					result.status = -1;
					result.success = false;
				}
			}
		} catch (JSONException e) {
			result.status = -1;
			result.success = false;
		}

		ActionMgr.getInstance().onCommCallback(result);
	}

	private boolean bindImageToView(NSDictionary fileMap, int viewId) {
		// Only the first key is used: the key is the field name and its value is the image id set
		// on the view.
		String[] keys = fileMap.allKeys();
		if (keys.length == 0) {
			return false;
		}
		String fileId = PageUtils.getStringValue(fileMap, keys[0]);
		String fieldName = keys[0];

		if (fieldName != null && fieldName.length() > 0
				&& fileId != null && fileId.length() > 0
				&& viewId > 0) {
			LinearLayout page = PageUtils.getCurrentPage();
			if (page != null) {
				MobCamera cameraView = (MobCamera) page.findViewById(viewId);
				if (cameraView != null) {
					cameraView.setImageId(fileId);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Used for every login-style type. It returns a result whose requestId is arg2 on every path,
	 * so dispatchCallback can find the caller's entry.
	 */
	private CommResult parseLoginResponse(Object response, int arg2) {
		String jsonString = (String) response;
		CommResult result = createResult();
		String a = "a";
/**
 * check for response is null
 */
		if (response == null) {
			result.requestId = arg2;
			result.success = false;
			return result;
		}
/**
 * check for response is json technique for Login response parsing  
 */
		JSONTokener jsonTokener = new JSONTokener((String) jsonString);
		Object json;
		try {
			json = jsonTokener.nextValue();
			Class myClass = JSONObject.class;
			// A top-level array or other non-object value is a failure.
			if (json.getClass().equals(myClass)) {
				jsonTokener = new JSONTokener((String) jsonString);
				JSONObject json1 = (JSONObject) jsonTokener.nextValue();
				try {
					String ret = json1.getString("ret");
					if (ret.contentEquals("ACK")) {
						result.success = true;

						// On an ACK without "retdic", the key fields stay null instead of becoming
						// empty strings.
						if (json1.has("retdic")) {
							JSONObject rowsJson = (JSONObject) json1.get("retdic");

							if (rowsJson.has("ak")) {
								a = rowsJson.getString("ak");
								result.accessKey = a;
							}
							else result.accessKey = "";

							if (rowsJson.has("sk")) {
								a = rowsJson.getString("sk");
								result.sessionKey = a;
							}
							else result.sessionKey = "";

							if (rowsJson.has("rk")) {
								a = rowsJson.getString("rk");
								result.refreshKey = a;
							}
							else result.refreshKey = "";

							if (rowsJson.has("did")) {
								a = rowsJson.getString("did");
							}

							if (rowsJson.has("userid")) {
								a = rowsJson.getString("userid");
								result.userId = a;
							}
							else result.userId = "";
						}
					}
					else if (ret.contentEquals("NACK")) {
						// A ret value other than ACK or NACK falls through both branches and
						// leaves success false with no error code.
						if (json1.has("retdic")) {
							JSONObject errorDic = (JSONObject) json1.get("retdic");
							result.errorCode = errorDic.has("code") ? errorDic.getString("code") : "";
							result.errorMessage = errorDic.has("msg") ? errorDic.getString("msg") : "";
						}
						result.success = false;
					}

				} catch (JSONException e) {
					result.success = false;
				}
			}
			else {
				result.success = false;
			}
		} catch (JSONException e1) {
			result.success = false;
		}

		result.requestId = arg2;
		return result;
	}

	/**
	 * authValue takes the first key present among code, authorize_url and access_token. count -1
	 * marks each failure path.
	 */
	private CommResult parseAuthenticateResponse(Object response, int arg2) {
		CommResult result = createResult();
		if (response == null) {
			result.success = false;
			result.requestId = arg2;
			result.count = -1;
			return result;
		}
		String jsonString = (String) response;
		logMessage("dalen", "processAuthenticateResponse answer : " + jsonString.length() + " chars");
		JSONTokener jsonTokener = new JSONTokener((String) response);
		Object json;
		try {
			json = jsonTokener.nextValue();
			Class myClass = JSONObject.class;
			if (json.getClass().equals(myClass)) {
				jsonTokener = new JSONTokener((String) jsonString);
				JSONObject json1 = (JSONObject) jsonTokener.nextValue();
				try {
					// Success is assumed first and cleared only by an explicit NACK or a JSON
					// error.
					result.success = true;
					logMessage("dalen", "processAuthenticateResponse test 1 : ");

					String a = "a";
					// optString gives "" when ret is absent, so a reply with "retdic" but no "ret"
					// is handled like an ACK.
					if (!"NACK".equals(json1.optString("ret")) && ((JSONObject) new JSONTokener((String) response).nextValue()).has("retdic")) {
						json = new JSONTokener((String) response).nextValue();
						JSONObject rowsJson = (JSONObject) json;
						rowsJson = (JSONObject) rowsJson.get("retdic");
						if (rowsJson.has("code")) {
							a = rowsJson.getString("code");
							result.authValue = a;
						}
						else if (rowsJson.has("authorize_url")) {
							a = rowsJson.getString("authorize_url");
							result.authValue = a;
						}
						else if (rowsJson.has("access_token")) {
							a = rowsJson.getString("access_token");
							result.authValue = a;
						}
					}
					else {
						logMessage("dalen", "processAuthenticateResponse no retdict  : ");
						String ret = json1.getString("ret");
						// An ACK without "retdic" succeeds with authValue left null.
						if (ret.contentEquals("ACK")) {
							logMessage("dalen", "processAuthenticateResponse ACK  : ");
						}
						else {
							logMessage("dalen", "processAuthenticateResponse NACK  : ");

							result.count = -1;
							result.success = false;

						}

					}

					result.requestId = arg2;

					return result;
				} catch (JSONException e) {
					if (debugEnabled) {
						logError(e);
					}
					result.count = -1;
					result.success = false;
				}

			}
			else {
				jsonTokener = new JSONTokener((String) jsonString);
				// A non-object top-level value cannot be cast here; it throws ClassCastException
				// and ends in the failure branch below.
				JSONObject json1 = (JSONObject) jsonTokener.nextValue();
				String ret = json1.getString("ret");
				if (ret.contentEquals("ACK")) {
					result.requestId = arg2;
					return result;
				}
				else {
					result.count = -1;
					result.success = false;
				}
			}
		} catch (JSONException e) {
			// The reply is parsed again, and a second JSON error also ends as count -1, success
			// false.
			try {
				JSONObject json1 = (JSONObject) new JSONTokener((String) jsonString).nextValue();
				String ret = json1.getString("ret");
				if (ret.contentEquals("ACK")) {
					result.requestId = arg2;
					return result;
				}
				else {
					result.count = -1;
					result.success = false;
				}
			} catch (JSONException w) {
				result.count = -1;
				result.success = false;
			}

		} catch (ClassCastException e) {
			result.count = -1;
			result.success = false;
		}

		result.requestId = arg2;
		return result;

	}

	/**
	 * Reply to type -1: a successful reply stores the access key under "ak" and clears CommMgr's
	 * needsAuth flag.
	 */
	private void storeAccessKey(CommResult result) {
		if (result.success) {
			CommMgrUtil.getInstance().savePreference("ak", result.accessKey);
			CommMgr.getInstance().needsAuth = false;
		}
		dispatchCallback(result);
	}

	/**
	 * Reply to type 0: stores the refresh key and the user id. Both may be empty strings when the
	 * server omitted them.
	 */
	private void storeRefreshKey(CommResult result) {
		if (result.success) {
			CommMgrUtil.getInstance().savePreference("rk", result.refreshKey);
			CommMgrUtil.getInstance().savePreference("userid", result.userId);
		}
		dispatchCallback(result);
	}

	/**
	 * The login status is saved on every reply, so a failed login records false; the session key
	 * is stored only on success.
	 */
	private void storeLoginStatus(CommResult result) {
		CommMgrUtil.getInstance().savePreference("loginstatus", result.success);
		if (result.success) {
			CommMgrUtil.getInstance().savePreference("sk", result.sessionKey);
		}
		dispatchCallback(result);
	}

	/**
	 * The logoff reply: a successful logoff clears the login status and stores the session key
	 * the server answers; a failed one leaves the user logged in.
	 */
	private void storeLoginStatusAndKey(CommResult result) {
		CommMgrUtil.getInstance().savePreference("loginstatus", !result.success);
		if (result.success) {
			CommMgrUtil.getInstance().savePreference("sk", result.sessionKey);
		}
		dispatchCallback(result);
	}

	/**
	 * A login lookup succeeds only if the reply has at least one row. That first row becomes the
	 * current page's data. Failures here get status 200 and errorDetail "login error".
	 */
	private void processLoginDbResult(CommResult result) {
		if (result == null) {
			result = new CommServerHandler.CommResult();
			result.success = false;
			result.status = 200;
		}
		// This also catches a null rows array, which parseDbResponse leaves when "retdic" has no
		// "rows".
		if (result.rows == null || result.rows.length() <= 0) {
			result.success = false;
			result.status = 200;
			result.errorDetail = "login error";
		}
		if (result.success) {
			try {
				NSDictionary map = CommMgrUtil.jsonToMap((JSONObject) result.rows.get(0));
				PageUtils.getCurrentPage().setPageData(map);
			} catch (JSONException e) {
				Logger.error(e);
				result.success = false;
				result.status = 200;
				result.errorDetail = "login error";
			}
		}
		dispatchCallback(result);
	}

	private void forwardLoginResult(CommResult result) {
		boolean success = result.success;
		dispatchCallback(result);
	}

	private void forwardResult(CommResult r) {
		dispatchCallback(r);
	}

	/**
	 * requestId is not set here; processDbResult fills it in afterwards.
	 */
	private CommResult parseDbResponse(Object response) {
		String jsonString = (String) response;
		CommResult result = createResult();
		if (response == null) {
			result.success = false;
			return result;
		}
		try {
			JSONTokener jsonTokener = new JSONTokener(jsonString);
			Object json = jsonTokener.nextValue();
			Class myClass = JSONObject.class;
			// A non-object top-level value leaves success false without an error code.
			if (json.getClass().equals(myClass)) {
				try {
					jsonTokener = new JSONTokener((String) jsonString);
					JSONObject jsonRootObject = (JSONObject) jsonTokener.nextValue();
					String resultValue = jsonRootObject.getString("ret");
					if (resultValue.contentEquals("ACK")) {
						result.success = true;
						if (((JSONObject) new JSONTokener((String) jsonString).nextValue()).has("retdic")) {
							jsonRootObject = (JSONObject) new JSONTokener((String) jsonString).nextValue();
							JSONObject rowsJson = (JSONObject) jsonRootObject.get("retdic");
							if (rowsJson.has("rows")) {
								result.rows = rowsJson.getJSONArray("rows");
							}
							// An access token needs "servicename" as well; without it getString
							// throws and the whole reply counts as failed. Both values are saved
							// per service name in ExtPrefs.
							if (rowsJson.has("access_token")) {
								String acessTokenValue = rowsJson.getString("access_token");
								String serviceName = rowsJson.getString("servicename");
								String value = "notused";
								ExtPrefs.saveState(AppMgr.getInstance().getContext(), "ext_service_codes", serviceName, value);
								ExtPrefs.saveState(AppMgr.getInstance().getContext(), "ext_service_accesstoken", serviceName, acessTokenValue);
							}
						}
						else {
							// an ACK without a result dictionary counts as a failure
							result.success = false;
						}

					}
					else if (resultValue.contentEquals("NACK")) {
						if (((JSONObject) new JSONTokener((String) jsonString).nextValue()).has("retdic")) {
							jsonRootObject = (JSONObject) new JSONTokener((String) jsonString).nextValue();
							JSONObject errorDic = (JSONObject) jsonRootObject.get("retdic");
							result.errorCode = errorDic.has("code") ? errorDic.getString("code") : "";
							result.errorMessage = errorDic.has("msg") ? errorDic.getString("msg") : "";
						}
						result.success = false;
					}
				} catch (JSONException e) {
					if (debugEnabled) {
						logError(e);
					}
					result.success = false;
				}

			}
		} catch (JSONException e1) {
			result.success = false;
		}
		return result;
	}

	/**
	 * For example, {"ret":"ACK","retdic":{"count":"12"}} gives success true and count 12. An ACK
	 * without "count" keeps count 0 with success true, and failures set count -1.
	 */
	private CommResult parseCountResponse(Object response, int arg2) {
		String jsonString = (String) response;
		CommResult result = createResult();
		if (response == null) {
			result.requestId = arg2;
			result.success = false;
			result.count = -1;
			return result;
		}
		JSONTokener jsonTokener = new JSONTokener((String) jsonString);
		Object json;
		try {
			json = jsonTokener.nextValue();
			Class myClass = JSONObject.class;
			if (json.getClass().equals(myClass)) {
				jsonTokener = new JSONTokener((String) jsonString);
				JSONObject json1 = (JSONObject) jsonTokener.nextValue();
				try {
					String ret = json1.getString("ret");
					if (ret.contentEquals("ACK")) {
						result.success = true;

						if (((JSONObject) new JSONTokener((String) jsonString).nextValue()).has("retdic")) {
							json = new JSONTokener((String) jsonString).nextValue();
							JSONObject rowsJson = (JSONObject) json;
							rowsJson = (JSONObject) rowsJson.get("retdic");
							if (rowsJson.has("count")) {
								String a = rowsJson.getString("count");
								// The count must be integer text.
								result.count = Integer.parseInt(a);
							}

						}
						result.requestId = arg2;
					}
					else if (ret.contentEquals("NACK")) {
						result.count = -1;
						result.success = false;
					}
				} catch (JSONException e) {
					result.count = -1;
					result.success = false;
				}

			}
			else {
				result.count = -1;
				result.success = false;
			}
		} catch (JSONException e1) {
			result.count = -1;
			result.success = false;
		}
		result.requestId = arg2;
		return result;
	}

	private void logMessage(String tag, String msg) {
		if (debugEnabled) {
			if (tag == null) {
				tag = "CommHandler";
			}
			Logger.log(tag, msg);
		}
	}

	private void logError(Exception e) {
		if (debugEnabled) {
			Logger.error(e);
		}
	}

	private CommResult processDbResult(Object response, int arg2) {
		logMessage("dalen", "serverResponse processDBResult");
		CommResult resData = parseDbResponse(response);
		resData.requestId = arg2;
		return resData;
	}

	/**
	 * Delivers to actionCallbacks only and removes the entry after the call, so each key is
	 * answered at most once. If the callback throws, the exception is swallowed and the entry
	 * stays registered.
	 */
	private void dispatchCallback(CommResult result) {
		logMessage("dalen", "processSendMessage :RemoteActionsCallback  commMgrCallback " + String.valueOf(result.requestId));

		String requestKey = String.valueOf(result.requestId);
		try {

			if (actionCallbacks == null || !actionCallbacks.containsKey(requestKey)) {
				return;
			}
			RemoteActionsCallback callback = actionCallbacks.get(requestKey);
			callback.commMgrCallback(result);
			actionCallbacks.remove(requestKey);
		} catch (Exception e) {

		}
	}

	public void removeActionCallback(String requestKey) {
		if (actionCallbacks == null) {
			return;
		}
		if (actionCallbacks.containsKey(requestKey)) {
			actionCallbacks.remove(requestKey);
		}
	}

	/**
	 * Math.round(Math.random() * 100.0) gives 0 to 100; for example 0.4273 gives 43, or "43". The
	 * loop retries until no live callback of the matching kind uses the key.
	 */
	public String generateRequestKey(int type) {
		String requestKey;
		do {
			requestKey = new String(Long.toString(Math.round(Math.random() * 100.0)));
		}
		while (hasCallback(requestKey, type));
		return requestKey;
	}

	/**
	 * Type 1 checks actionCallbacks and every other type checks dbCallbacks.
	 */
	private boolean hasCallback(String requestKey, int type) {
		if (type == 1) {
			if (actionCallbacks == null) {
				return false;
			}
			if (actionCallbacks.containsKey(requestKey)) {
				return true;
			}
		}
		else {
			if (dbCallbacks == null) {
				return false;
			}
			if (dbCallbacks.containsKey(requestKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registering a key that is already present replaces the earlier callback.
	 */
	public void registerActionCallback(RemoteActionsCallback callback, String requestKey) {
		if (actionCallbacks == null) {
			actionCallbacks = new HashMap<String, RemoteActionsCallback>();
		}
		actionCallbacks.put(requestKey, callback);
	}

	public void registerDbCallback(RemoteDBCallBackListener callback, String requestKey) {
		if (dbCallbacks == null) {
			dbCallbacks = new HashMap<String, RemoteDBCallBackListener>();
		}
		dbCallbacks.put(requestKey, callback);
	}

	// arg1 carries the request type, arg2 the request key
	@Override
	public void handleMessage(Message msg) {
		// An arg1 not listed here is ignored, and no callback fires.
		switch (msg.arg1) {
			case 1:
				storeLoginStatus(parseLoginResponse(msg.obj, msg.arg2));
				break;
			case 2:
				dispatchCallback(processDbResult(msg.obj, msg.arg2));
				break;
			case 8:
				forwardResult(parseAuthenticateResponse(msg.obj, msg.arg2));
				break;
			case 9:
				processLoginDbResult(processDbResult(msg.obj, msg.arg2));
				break;
			case 5:
				storeLoginStatusAndKey(parseLoginResponse(msg.obj, msg.arg2));
				break;
			case 7:
				forwardLoginResult(parseLoginResponse(msg.obj, msg.arg2));
				break;
			case -1:
				storeAccessKey(parseLoginResponse(msg.obj, msg.arg2));
				break;
			case 0:
				storeRefreshKey(parseLoginResponse(msg.obj, msg.arg2));
				break;
			case 6:
				dispatchAuthenticate(parseLoginResponse(msg.obj, msg.arg2));
				break;
			case 10:
				notifyDbResult(processDbResult(msg.obj, msg.arg2));
				break;
			case 3:
				notifyCountResult(parseCountResponse(msg.obj, msg.arg2));
				break;
			case 4: {
				// msg.what carries the view id set by DbResponseHandler's dbAction.
				processFileResponse(msg.arg1, msg.arg2, msg.what, msg.obj);
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
				forwardResult(parseLoginResponse(msg.obj, msg.arg2));
				break;
		}
	}

	private void dispatchAuthenticate(CommResult result) {
		boolean success = result.success;
		dispatchCallback(result);
	}

	/**
	 * dbCallbacks must exist, so a db callback must have been registered first. The entry is
	 * removed only after onSuccess or OnErrorCallback has run.
	 */
	public void notifyCountResult(CommResult result) {
		String requestKey = String.valueOf(result.requestId);
		if (result.success) {
			if (dbCallbacks.containsKey(requestKey)) {
				dbCallbacks.get(requestKey).onSuccess(result.count);
			}
			else return;
		}
		else {
			if (dbCallbacks.containsKey(requestKey)) {
				dbCallbacks.get(requestKey).OnErrorCallback(result);
			}
			else return;
		}
		dbCallbacks.remove(requestKey);
	}

	/**
	 * On success, pending CommMgrUtil work is flushed before the rows are handed over. The rows
	 * may be null when the reply carried no "rows".
	 */
	public void notifyDbResult(CommResult result) {

		String requestKey;
		if (result.success) {
			requestKey = String.valueOf(result.requestId);
			if (dbCallbacks.containsKey(requestKey)) {
				CommMgrUtil.getInstance().flushPending();
				dbCallbacks.get(requestKey).onRowsResult(result.rows);
			}
			else return;
		}
		else {
			requestKey = String.valueOf(result.requestId);
			if (dbCallbacks.containsKey(requestKey)) {
				dbCallbacks.get(requestKey).OnErrorCallback(result);
			}
			else return;
		}
		dbCallbacks.remove(requestKey);
	}

}
