package com.beldevio.android.appexe.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.beldevio.android.appexe.core.AppMgr;

/**
 * Turns a Google Directions API reply into point lists, one list per route. Each point is a map
 * with the keys "lat" and "lng", holding the coordinate as decimal text. The first route's first
 * leg also gives the route's distance and duration texts.
 */
public class DirectionsParser {

	private static final String TAG = "DirectionsParser";

	/**
	 * Walks routes, then legs, then steps, and decodes each step's encoded "polyline.points" in
	 * order, so a route's list holds every point of its steps one after the other. A reply without
	 * "routes" or with an error status gives an empty list; a malformed route ends the walk and
	 * the routes read so far are returned. The first leg of the first route has its distance and
	 * duration texts kept, as keepLegTexts says.
	 */
	public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
		if (jObject == null) {
			return routes;
		}
		try {
			JSONArray jRoutes = jObject.optJSONArray("routes");
			if (jRoutes == null) {
				return routes;
			}
			for (int i = 0; i < jRoutes.length(); i++) {
				JSONArray jLegs = jRoutes.getJSONObject(i).optJSONArray("legs");
				List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
				if (jLegs != null) {
					for (int j = 0; j < jLegs.length(); j++) {
						if (i == 0 && j == 0) {
							keepLegTexts(jLegs.getJSONObject(j));
						}
						JSONArray jSteps = jLegs.getJSONObject(j).optJSONArray("steps");
						if (jSteps == null) {
							continue;
						}
						for (int k = 0; k < jSteps.length(); k++) {
							JSONObject polyline = jSteps.getJSONObject(k).optJSONObject("polyline");
							if (polyline == null) {
								continue;
							}
							String encoded = polyline.optString("points", "");
							for (double[] point : decodePolyline(encoded)) {
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put("lat", Double.toString(point[0]));
								hm.put("lng", Double.toString(point[1]));
								path.add(hm);
							}
						}
					}
				}
				routes.add(path);
			}
		} catch (JSONException e) {
			Logger.error(TAG, "malformed directions reply: " + e.getMessage());
		}
		return routes;
	}

	/**
	 * Keeps the leg's "distance.text" and "duration.text" in the CommSettings preferences
	 * "distance" and "duration", where __ROUTEDISTANCE__ and __ROUTETIME__ are read from. A
	 * missing text is kept as "".
	 */
	private static void keepLegTexts(JSONObject leg) {
		JSONObject distance = leg.optJSONObject("distance");
		JSONObject duration = leg.optJSONObject("duration");
		AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).edit()
				.putString("distance", distance == null ? "" : distance.optString("text", ""))
				.putString("duration", duration == null ? "" : duration.optString("text", ""))
				.commit();
	}

	/**
	 * Decodes an encoded polyline. Each value is a signed delta from the previous coordinate,
	 * times 1e5, stored zigzag-encoded in 5-bit groups with 63 added to each group and 0x20
	 * marking that another group follows. Latitude and longitude alternate. Truncated input stops
	 * at the last complete point. For example "_p~iF~ps|U" gives (38.5, -120.2).
	 *
	 * @return the points as {latitude, longitude} pairs in degrees
	 */
	public static List<double[]> decodePolyline(String encoded) {
		List<double[]> points = new ArrayList<double[]>();
		if (encoded == null) {
			return points;
		}
		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;
		while (index < len) {
			int[] latResult = readValue(encoded, index);
			if (latResult == null) {
				break;
			}
			index = latResult[1];
			int[] lngResult = readValue(encoded, index);
			if (lngResult == null) {
				break;
			}
			index = lngResult[1];
			lat += latResult[0];
			lng += lngResult[0];
			points.add(new double[] {lat / 1E5, lng / 1E5});
		}
		return points;
	}

	/**
	 * Reads one zigzag-encoded value starting at index. Returns {value, next index}, or null when
	 * the text ends before the value is complete.
	 */
	private static int[] readValue(String encoded, int index) {
		int result = 0;
		int shift = 0;
		int b;
		do {
			if (index >= encoded.length()) {
				return null;
			}
			b = encoded.charAt(index++) - 63;
			result |= (b & 0x1f) << shift;
			shift += 5;
		} while (b >= 0x20);
		int value = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
		return new int[] {value, index};
	}
}
