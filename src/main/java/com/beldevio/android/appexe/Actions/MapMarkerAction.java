/*
 * Performs map actions on a MobMap2 view, which the constructor finds on the page through the
 * "name" entry of a plist parameter dictionary. Every public action checks the ready flag first
 * and returns -1 when it is false. addMarker is the longest path. It takes coordinates from
 * expressions in page data or from a web geocode of an address, builds a record, upserts it into
 * the local "spotdetail" table keyed by markerid, and then draws the marker on the map. Most
 * actions finish through release, which nulls every held reference, so after such a call the
 * instance cannot run another action.
 */
package com.beldevio.android.appexe.Actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.google.android.gms.maps.model.LatLng;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.config.AppSettings;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CalendarState;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapMarkerAction {

	private MobMap2 mapView;
	private NSDictionary params;
	private NSArray dataList;
	private DataPageLayout page;

	/**
	 * False when the view lookup threw, when no view was found, or when params was null.
	 */
	private boolean ready = true;

	public MapMarkerAction(NSDictionary prms, NSArray data, DataPageLayout pg) {
		params = prms;
		dataList = data;
		page = pg;


		try {
			// The view id is derived from the "name" entry. If the found view is not a MobMap2,
			// the cast throws, the catch logs it and ready is cleared.
			mapView = (MobMap2) page.findViewById(PageUtils.getViewId(PageUtils.getStringValue(prms, "name")));
		} catch (Exception e) {
			Logger.logException(e);
			ready = false;
		}
		if (ready) {
			if (mapView == null) {
				ready = false;
			}
			if (params == null) {
				ready = false;
			}
		}
	}
	/**
	 * Turns an address into a coordinate through the Google geocoding JSON service, with the key
	 * stored under googleAppKey in the CommSettings preferences. It returns null on a non-200
	 * reply, on a reply containing error_message, or when any step throws. In the error_message
	 * case, the status and message are saved as __ERR_CODE__ and __ERR_MSG__ in CommSettings.
	 */
	private LatLng geocode(String address) {
		LatLng p1 = null;
		
		try {
			SharedPreferences sp = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
			String locname = address;
			// The address is URL-encoded before it goes into the query.
			locname = URLEncoder.encode(locname.trim(), "UTF-8");
			URL url = new URL("https://maps.google.com/maps/api/geocode/json?address='"+ locname.trim() +"'&sensor=false&key="+sp.getString("googleAppKey",""));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connect and read each time out after 15 seconds.
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			String result = "";
			// Only a 200 reply is read. Otherwise result stays empty, parsing is skipped and null
			// is returned.
			if (conn.getResponseCode() == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
				    result = result + inputLine;
				}			
				in.close();
			}
			conn.disconnect();
			try {
				if (!result.equalsIgnoreCase("")) {
					JSONObject json = new JSONObject(result);
					// The check is a plain substring test on the whole reply body.
					if (result.contains("error_message")) {
						String statusError = json.getString("error_message");
						String statusCode = json.getString("status");
						AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__ERR_CODE__", statusCode).commit();
						AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__ERR_MSG__", statusError).commit();
						
						return null;
					} else {
						JSONArray placemark = (JSONArray) json.get("results");
						
						
						
						// Only the first result is used. An empty results array makes
						// getJSONObject(0) throw JSONException, which is logged, and null is
						// returned.
						double longitude = ((JSONArray) placemark).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
						double latitude = ((JSONArray) placemark).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
						String latt = latitude+"";
						String longg = longitude+"";
		
						 p1 = new LatLng(latitude, longitude);
					}
				}
			} catch (JSONException e1) {
				Logger.logException(e1);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return p1;
	}


	// Drops the references held by this action and passes the result through.
	private int release(int ret) {
		params = null;
		dataList = null;
		page = null;
		mapView = null;
		return ret;
	}

	/**
	 * Builds and places one marker. It returns -1 when the action is not ready, when markerid is
	 * absent, when a non-empty address can't be geocoded, or when the coordinate check sets a
	 * value to null. Otherwise it returns the map view's add result.
	 */
	public int addMarker() {
		if (!ready) {
			return release(-1);
		}

		boolean callout = false;
		if(params.containsKey("canShowCallout")){
			callout = ViewAttributes.readBoolean(params,"canShowCallout");
		}
		
		String markerid = PageUtils.getStringValue(params, "markerid");
		if (markerid == null) {
			return release(-1);
		}
		
		String markerType = PageUtils.getStringValue(params, "markerType");
		
		String anchorx = PageUtils.getStringValue(params, "anchorX");
		String anchory = PageUtils.getStringValue(params, "anchorY");
		
		String markerfile = "";
		// An image entry is a dictionary whose filename and fileext are joined with a dot, so
		// "pin" and "png" give "pin.png".
		if(params.containsKey("markerfile")){
			NSDictionary markerImage=(NSDictionary)params.objectForKey("markerfile");
			markerfile = PageUtils.getStringValue(markerImage, "filename")+"."+PageUtils.getStringValue(markerImage, "fileext");
		}
		
		String leftViewImage = "";
		if(params.containsKey("leftViewImage")){
			NSDictionary leftViewImageFile = (NSDictionary)params.objectForKey("leftViewImage");
			leftViewImage = PageUtils.getStringValue(leftViewImageFile, "filename")+"."+PageUtils.getStringValue(leftViewImageFile, "fileext");
		}

		String rightViewImage = "";
		if(params.containsKey("rightViewImage")){
			NSDictionary rightViewImageFile = (NSDictionary)params.objectForKey("rightViewImage");
			rightViewImage = PageUtils.getStringValue(rightViewImageFile, "filename")+"."+PageUtils.getStringValue(rightViewImageFile, "fileext");
		}
		
		String lat = "";
		String lon = "";
		// Both expressions are resolved against this page's data. If the latitude comes out empty,
		// both are resolved again against the current page's data.
		if(params.containsKey("lattitude") && params.containsKey("longitude")){
			lat = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params,"lattitude"), null);
			lon = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params,"longitude"), null);
			if(lat.equalsIgnoreCase("")){
				lat = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), PageUtils.getStringValue(params,"lattitude"), null);
				lon = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), PageUtils.getStringValue(params,"longitude"), null);
			}
		}
		// A non-empty resolved address replaces any coordinates read above with its geocoded
		// position.
		if(params.containsKey("address")){
			String address = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params,"address"), null);
			if(!address.equalsIgnoreCase("")){
				LatLng loc = geocode(address);
				if(loc==null)
					return -1;
				else{
					lat = loc.latitude+"";
					lon = loc.longitude+"";
				}
			}
		}
		

		// validate lat and long
		Pattern pattern = Pattern.compile("([+-]?\\d+\\.?\\d+)\\s*,\\s*([+-]?\\d+\\.?\\d+)");
		// A value containing a "number, number" pair, such as "12.5, 77.6", is set to null, which
		// makes the action return -1. A single number such as "12.5" has no comma and is kept.
		Matcher matcher = pattern.matcher(lat);
		if (matcher.find()) {
			lat = null;
		}
		matcher = pattern.matcher(lon);
		if (matcher.find()) {
			lon = null;
		}
		// When neither coordinates nor an address were given, lat and lon are still empty strings
		// and pass this check.
		if (lat == null || lon == null) {
			return release(-1);
		}


		String title = "";
		if(params.containsKey("title"))
			title = PageUtils.getStringValue(params, "title");
		String subTitle = "";
		if(params.containsKey("subtitle"))
			subTitle = PageUtils.getStringValue(params, "subtitle");
		
		
		// Marker id, title and subtitle are resolved as expressions only when they contain a
		// placeholder; otherwise they are used as written.
		String resolvedMarkerId;
		if (PageUtils.containsPlaceholder(markerid)) {
			resolvedMarkerId = PageUtils.resolveExpression(page.getPageData(), markerid, null);
		}else{
			resolvedMarkerId = markerid;
		}

		String resolvedTitle;
		if (PageUtils.containsPlaceholder(title)) {
			resolvedTitle = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params, "title"), null);
		}else{
			resolvedTitle = title;
		}
		
		String resolvedSubTitle;
		if (PageUtils.containsPlaceholder(subTitle)) {
			resolvedSubTitle = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params, "subtitle"), null);
		}else{
			resolvedSubTitle = subTitle;
		}
		
		
		// A leftView or rightView expression replaces the image file name built from leftViewImage
		// or rightViewImage.
		if(params.containsKey("leftView")){
			leftViewImage = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params, "leftView"), null);
		}
		
		if(params.containsKey("rightView")){
			rightViewImage = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params, "rightView"), null);
		}
		
		if (resolvedTitle == null) {
			// With callout on, a missing title becomes the coordinates separated by a space, for
			// example "12.5 77.6".
			resolvedTitle = callout==true? lat + " " + lon:"";
		}

		if (resolvedSubTitle == null) {
			resolvedSubTitle = "";
		}
		
		// The location name is the resolved address, or failing that a reverse geocode of the
		// coordinates. An empty result, or any exception such as an unparsable empty coordinate,
		// falls back to the subtitle.
		String locName = resolvedSubTitle;
		try {
			if(params.containsKey("address")){
				locName = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(params, "address"), null);
			}else{
				locName = MobMap2.reverseGeocode(Double.parseDouble(lat), Double.parseDouble(lon));
			}
			if(locName.equalsIgnoreCase("")){
				locName = resolvedSubTitle;
			}
		} catch (Exception e) {
			locName = resolvedSubTitle;
		}
				
		// next id for the local marker record
		CalendarState.state = CalendarState.state+1;
		
		// The stored row takes its id from the shared CalendarState counter incremented just
		// above, so a counter at 7 gives id "8".
		NSDictionary localTabledict = new NSDictionary();
		
		localTabledict.put("id", new NSString(CalendarState.state+""));
		localTabledict.put("markerid", new NSString(resolvedMarkerId));
		
		
		localTabledict.put("locname", new NSString(locName));
		localTabledict.put("title", new NSString(resolvedTitle));
		localTabledict.put("subtitle", new NSString(resolvedSubTitle));

		localTabledict.put("latitude", new NSString(lat));
		localTabledict.put("longitude", new NSString(lon));

		// callout, visible and limitzoom are fixed values in the stored row. The callout flag read
		// from params goes only to the map view call.
		localTabledict.put("callout", new NSNumber(true));

		localTabledict.put("limitzoom", new NSString("5"));

		localTabledict.put("visible", new NSNumber(true));

		// "Custom" (in any case) adds the image and anchor fields and draws with
		// addMarkerWithIcons. Any other or missing type falls through to the plain addMarker path
		// below.
		if(markerType!=null){
			if(markerType.equalsIgnoreCase("Custom")){
				localTabledict.put("markertype", new NSString("Custom"));
				localTabledict.put("markerfile", new NSString(markerfile));
				localTabledict.put("anchorx", new NSString(anchorx));
				localTabledict.put("anchory", new NSString(anchory));
				localTabledict.put("leftviewimage", new NSString(leftViewImage));
				localTabledict.put("rightviewimage", new NSString(rightViewImage));


				Cursor cursor;
				try {
					// Upsert keyed by markerid: an existing row is updated, otherwise a new one is
					// inserted. sqlEscapeString quotes the id as an SQL literal.
					cursor = LocalDbManager.getInstance().query("spotdetail", null, "markerid="+DatabaseUtils.sqlEscapeString(String.valueOf(resolvedMarkerId)), null, null, null, null);

					if (cursor.moveToFirst()) {
						if (cursor.getCount() != 0) {
							 LocalDbManager.getInstance().update(page.getPageData(), "spotdetail", localTabledict, "markerid="+DatabaseUtils.sqlEscapeString(String.valueOf(resolvedMarkerId)));
						} else {
							 LocalDbManager.getInstance().insert("spotdetail", localTabledict);
						}
					} else {
						 LocalDbManager.getInstance().insert("spotdetail", localTabledict);
					}
					cursor.close();

				} catch (IllegalStateException e) {
					Logger.debug(e + "", e.getMessage());
				}

				int ret = mapView.addMarkerWithIcons(lat, lon, resolvedTitle, resolvedSubTitle, resolvedMarkerId,leftViewImage, rightViewImage ,callout,dataList, markerfile, anchorx, anchory);

				return release(ret);
			}
		}
		
		// Same upsert as the custom branch, used for every non-custom marker.
		Cursor cursor;
		try {
			cursor = LocalDbManager.getInstance().query("spotdetail", null, "markerid="+DatabaseUtils.sqlEscapeString(String.valueOf(resolvedMarkerId)), null, null, null, null);

			if (cursor.moveToFirst()) {
				if (cursor.getCount() != 0) {
					 LocalDbManager.getInstance().update(page.getPageData(), "spotdetail", localTabledict, "markerid="+DatabaseUtils.sqlEscapeString(String.valueOf(resolvedMarkerId)));
				} else {
					 LocalDbManager.getInstance().insert("spotdetail", localTabledict);
				}
			} else {
				 LocalDbManager.getInstance().insert("spotdetail", localTabledict);
			}
			cursor.close();

		} catch (IllegalStateException e) {
			Logger.debug(e + "", e.getMessage());
		}

		int ret = mapView.addMarker(lat, lon, resolvedTitle, resolvedSubTitle, resolvedMarkerId,leftViewImage,rightViewImage ,callout, dataList);

		return release(ret);
	}

	/**
	 * Each of the next simple actions delegates to the map view and returns its result, or -1 when
	 * not ready.
	 */
	public int clearRoute() {
		int res = -1;
		if (!ready) {
			res = -1;
		} else {
			res = mapView.clearRoute();
		}
		return release(res);
	}

	public int removeCurrentMarker() {
		int res = -1;
		if (!ready) {
			res = -1;
		} else {
			res = mapView.removeCurrentMarker();
		}
		return release(res);
	}

	public int removeScope() {
		int res = -1;
		if (!ready) {
			res = -1;
		} else {
			boolean offline = AppSettings.offlineMode;
			res = mapView.removeScope();
		}

		return release(res);
	}

	public int showCurrentLocation() {
		if (!ready) {

			return release(-1);
		}
		// Uses the last position stored as text under __LAT__ and __LONG__ in CommSettings. An
		// empty __LAT__ gives -1 without a map call.
		if(!AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__LAT__", "").equalsIgnoreCase("")){
			int res = mapView.addCurrentMarker(Double.parseDouble(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__LAT__", "")), Double.parseDouble(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__LONG__", "")));
			return release(res);
		}
		else{
			return -1;
		}
	}
	
	
	public int showAllMarkers() {
		if (!ready) {
			return release(-1);
		}
		// Both branches call showScope, but the references are released only in offline mode.
		if(AppSettings.offlineMode)
		{
			int res = mapView.showScope();

			return release(res);
		}
		return mapView.showScope();
	}

	public int removeMarker() {
		if (!ready) {

			return release(-1);
		}

		String markerid = PageUtils.getStringValue(params, "markerid");
		if (markerid == null) {

			return release(-1);
		}

		if (PageUtils.containsPlaceholder(markerid)) {
			markerid = PageUtils.resolveExpression(page.getPageData(), markerid, null);
		}

		 // The stored row is deleted first, using the resolved id, and the same id then removes
		 // the marker from the map.
		 LocalDbManager.getInstance().delete("spotdetail", "markerid="+DatabaseUtils.sqlEscapeString(String.valueOf(markerid)));
		
		
		int res = mapView.removeMarker(markerid);

		return release(res);
	}

	public int getDistance() {
		int res = -1;
		if (!ready) {
			res = -1;
		} else {
			// Calls clearMap on the map view and returns its result.
			res = mapView.clearMap();
		}
		return release(res);
	}

	public int showLocation() {
		if (!ready) {

			return release(-1);
		}

		// The location name is required and may be an expression resolved against this page's
		// data.
		String locationName = PageUtils.getStringValue(params, "locationName");
		if (locationName == null) {

			return release(-1);
		}

		if (PageUtils.containsPlaceholder(locationName)) {
			locationName = PageUtils.resolveExpression(page.getPageData(), locationName, null);
		}

		int res = mapView.showAddress(locationName);

		return release(res);
	}

	public int showRoute(NSDictionary currentDataRecord) {
		if (!ready) {
			return release(-1);
		}

		// fromLocation and toLocation are required. A missing trafic entry defaults to "walk", and
		// the highway flag selects the display option passed to the map view.
		String fromLocation = PageUtils.getStringValue(params, "fromLocation");
		if (fromLocation == null) {
			return -1;
		}

		String toLocation = PageUtils.getStringValue(params, "toLocation");
		if (toLocation == null) {
			return -1;
		}

		String traficMode = PageUtils.getStringValue(params, "trafic");
		if (traficMode == null) {
			traficMode = "walk";
		}

		if (PageUtils.containsPlaceholder(fromLocation)) {
			fromLocation = PageUtils.resolveExpression(page.getPageData(), fromLocation, null);
		}

		if (PageUtils.containsPlaceholder(toLocation)) {
			toLocation = PageUtils.resolveExpression(page.getPageData(), toLocation, null);
		}

		boolean display = ViewAttributes.readBoolean(params, "highway");

		// currentDataRecord is passed through to the map view unchanged.
		int res = mapView.showRoute(fromLocation, toLocation, traficMode, display,currentDataRecord);

		return release(res);
	}

}
