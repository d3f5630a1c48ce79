/*
 * Converts a plist NSDictionary into a JSONObject for the protocol. Each value is converted by
 * type and then stored as its string form, and nested dictionaries are converted recursively.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolJsonBuilder {
	public ProtocolJsonBuilder() {
	}

	/**
	 * NSNumber type 0 is read as long, 1 as double and 2 as boolean; any other type gives
	 * "invalid". A nested NSDictionary is converted recursively, and any other value class gives
	 * "invalid".
	 */
	private static Object extractValue(NSDictionary map, String key) throws JSONException {
		Object value = "";

		if (map.objectForKey(key).getClass().equals(NSString.class)) {
			value = ((NSString) map.objectForKey(key)).toString();
		}
		else if (map.objectForKey(key).getClass().equals(NSNumber.class)) {
			int type = ((NSNumber) map.objectForKey(key)).type();
			if (type == 0) {
				value = ((NSNumber) map.objectForKey(key)).longValue();
			}
			else if (type == 1) {
				value = ((NSNumber) map.objectForKey(key)).doubleValue();
			}
			else if (type == 2) {
				value = ((NSNumber) map.objectForKey(key)).boolValue();
			}
			else {
				value = "invalid";
			}
		}
		else if (map.objectForKey(key).getClass().equals(NSDictionary.class)) {
			value = toJsonObject(((NSDictionary) map.objectForKey(key)));
		}

		else {
			value = "invalid";
		}

		return value;

	}

	public static JSONObject toJsonObject(NSDictionary map) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		String[] keys = map.allKeys();
		for (String key : keys) {
			// toString turns every value into a JSON string: a long 5 is stored as "5", and a
			// nested dictionary as its JSON text rather than as an object.
			jsonObject.put(key, extractValue(map, key).toString());
		}
		return jsonObject;
	}
}
