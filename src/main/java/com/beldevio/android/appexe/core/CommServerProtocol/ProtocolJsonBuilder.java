package com.beldevio.android.appexe.core.CommServerProtocol;

import data.plist.model.PropertyMap;
import data.plist.model.NumberValue;
import data.plist.model.StringValue;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolJsonBuilder {
	public ProtocolJsonBuilder() {
	}

	/**
	 * NumberValue type 0 is read as long, 1 as float and 2 as double; any other type gives
	 * "invalid". A nested PropertyMap is converted recursively, and any other value class gives
	 * "invalid".
	 */
	private static Object extractValue(PropertyMap map, String key) throws JSONException {
		Object value = "";

		if (map.getValue(key).getClass().equals(StringValue.class)) {
			value = ((StringValue) map.getValue(key)).toString();
		}
		else if (map.getValue(key).getClass().equals(NumberValue.class)) {
			int type = ((NumberValue) map.getValue(key)).getType();
			if (type == 0) {
				value = ((NumberValue) map.getValue(key)).getLong();
			}
			else if (type == 1) {
				value = ((NumberValue) map.getValue(key)).getFloat();
			}
			else if (type == 2) {
				value = ((NumberValue) map.getValue(key)).getDouble();
			}
			else {
				value = "invalid";
			}
		}
		else if (map.getValue(key).getClass().equals(PropertyMap.class)) {
			value = toJsonObject(((PropertyMap) map.getValue(key)));
		}

		else {
			value = "invalid";
		}

		return value;

	}

	public static JSONObject toJsonObject(PropertyMap map) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		String[] keys = map.keys();
		for (String key : keys) {
			// Every value is stored in string form. For example, a long 5 becomes "5", and a
			// nested map becomes JSON text inside a string.
			jsonObject.put(key, extractValue(map, key).toString());
		}
		return jsonObject;
	}
}
