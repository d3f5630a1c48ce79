/*
 * Provides a map element for a plist-driven page: it wraps a Google Maps MapView in a
 * RelativeLayout and configures it from the element's property dictionary. The constructor reads
 * GPS actions from the main plist, inflates the map layout, then applies zoom, event actions, GPS
 * tracking and the initial position, and arms an 8-second load check. The map itself arrives later
 * in onMapReady, which calls setupMap to centre the camera and attach load, camera and touch
 * handling. Marker, route, scope and clear methods use googleMap directly, so they need onMapReady
 * to have run first. Most return 1 on success and -1 on failure, and they report events by sending
 * action lists through ActionMgr.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.MapSpotController;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.SpotDatabaseManager;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.LocationTracker;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.config.AppSettings;
import com.beldevio.android.appexe.utils.DirectionsParser;
import com.beldevio.android.appexe.utils.HttpDownloader;
import com.beldevio.android.appexe.utils.Logger;
import com.beldevio.android.appexe.utils.MapWrapperLayout;
import com.beldevio.android.appexe.utils.OnInfoWindowElemTouchListener;
import com.tsl.tfpdev.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so getMapAsync can deliver the map to onMapReady, and
 * OnCameraMoveStartedListener so setupMap can register this instance for camera-move events.
 */
public class MobMap2 extends RelativeLayout implements OnMapReadyCallback,
		GoogleMap.OnCameraMoveStartedListener {

	private BaseProperties baseProperties;
	private String elementName;
	/**
	 * Camera zoom used by setupMap, setScale and the add-marker calls. It comes from the zoom
	 * property or a gadget value and stays 0 when neither is given.
	 */
	public int zoom;
	/**
	 * Centre position filled by applyLocationString. setupMap and setScale aim the camera at it,
	 * and ScopeView shows it when first created.
	 */
	private double latitude, longitude, elevation;
	private String latitudeText, longitudeText;
	private GoogleMap googleMap;
	private MapView mapView;
	private DataPageLayout pageContext;
	private TemplateResolver positionVariable;
	private MapWrapperLayout mapWrapper;
	private boolean scopeVisible;
	private ScopeView scopeView;
	/**
	 * Seven newlines put in front of the scope's latitude and longitude text, so the digits sit
	 * lower inside each label.
	 */
	private String lineBreaks = "\n\n\n\n\n\n\n";
	/**
	 * Starts empty, so when there is no initialPosition applyProperties still publishes an empty
	 * value into the page under the element name.
	 */
	private String location = "";
	/**
	 * Set when a regionWillChange message is sent and cleared on the next ACTION_UP. Each drag
	 * therefore sends at most one will-change message from the touch and idle handlers, and one
	 * did-change message.
	 */
	private boolean regionChanging;
	/**
	 * Action lists filled by registerActionCallbacks from the actions property or from gadget
	 * events. A null field means the event has no handler.
	 */
	private NSArray willStartLoadingAction, didFailLoadingAction,
			didFinishLoadingAction, locationErrorAction, loadErrorAction,
			regionWillChangeAction;
	/**
	 * Action array from the latest addMarker or addMarkerWithIcons call. The actions dictionary in
	 * each entry supplies the LeftButtonClicked and RightButtonClicked handlers for the info
	 * window buttons of every marker.
	 */
	public NSArray actions;

	/**
	 * params is the element's property dictionary, used by the value listener to resolve
	 * templates. mainPlist is mainfile.plist as parsed in the constructor.
	 */
	private NSDictionary params, mainPlist;

	/**
	 * Downloads directions text off the UI thread. Back on the UI thread it draws the parsed route
	 * and runs either the success or the error action list from routeProperties.
	 */
	class DirectionsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			String data = null;
			try {
				// Any download failure leaves data null, and onPostExecute then takes the error
				// path.
				data = HttpDownloader.downloadText(url[0]);
			} catch (Exception e) {
				e.toString();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// Parsing happens on the UI thread. A parsed but empty route list fails the size check
			// below and goes to the error actions, the same as a failure.
			List<List<HashMap<String, String>>> routes = null;
           try{
			try {
				JSONObject json = new JSONObject(result);
				DirectionsParser parser = new DirectionsParser();
				routes = parser.parse(json);
			} catch (Exception e) {
				Logger.logException(e);
			}
			// A null download goes to the error actions. If parsing fails on a non-null result,
			// the error actions run as well.
			if (result != null && routes != null && routes.size() > 0) {
				// routePath and routeLine are rebuilt for each route. The single addPolyline call
				// after the loop draws the one left from the final route.
				for (List<HashMap<String, String>> path : routes) {
					routePath = new ArrayList<LatLng>();
					routeLine = new PolylineOptions();
					for (HashMap<String, String> point : path) {
						// Each point map carries lat and lng as decimal strings. A missing key or
						// a bad number throws here, the outer catch swallows it, and neither
						// action list runs.
						double lat = Double.parseDouble(point.get("lat"));
						double lng = Double.parseDouble(point.get("lng"));
						LatLng position = new LatLng(lat, lng);
						routePath.add(position);
					}
					routeLine.addAll(routePath);
					// Width is in screen pixels.
					routeLine.width(12);
					routeLine.color(Color.RED);
				}
				googleMap.addPolyline(routeLine);
				// routeProperties is assigned by showRoute before it starts this task, so the
				// success and error keys come from the dictionary passed to that call.
				NSArray success = (NSArray) routeProperties.objectForKey("success");
				ActionRunner actionRunner = new ActionRunner(success);
				actionRunner.runAll();

			} else {
				NSArray error = (NSArray) routeProperties.objectForKey("error");
				ActionRunner actionRunner = new ActionRunner(error);
				actionRunner.runAll();

			}
           }catch(Exception e){
        	   
           }

		}
	}

	/**
	 * The order of steps matters: applyProperties registers the action arrays and the location
	 * before the delayed load check and onMapReady read them.
	 */
	public MobMap2(final Context context2, NSDictionary properties,
			DataPageLayout page) {
		super(context2);
		ActionMgr.getInstance().waitForLock(0);
		LocationManager manager = null;
		manager = (LocationManager) context2
				.getSystemService(Context.LOCATION_SERVICE);
		// The shared tracker is initialised before any location fallback in applyLocationString
		// reads its latitude, longitude or altitude.
		LocationTracker.getInstance().init(context2);
		try {
			// Reads mainfile.plist from the app's private files directory. On a parse failure the
			// exception is dropped and mainPlist stays null.
			mainPlist = (NSDictionary) com.dd.plist.PropertyListParser.parse(context2
					.getFileStreamPath("mainfile.plist"));
		} catch (Exception e) {

		}
		if (mainPlist.containsKey("DeviceDefs")) {

			NSDictionary mainDeviceDefs = (NSDictionary) mainPlist
					.objectForKey("DeviceDefs");
			// GPS actions found under DeviceDefs go to the shared tracker, not to this map's own
			// action fields.
			if (mainDeviceDefs.containsKey("GPS"))
				LocationTracker.getInstance().loadActions(
						(NSDictionary) mainDeviceDefs.objectForKey("GPS"));
		}
		this.baseProperties = new BaseProperties(page);
		this.elementName = PageUtils.getStringValue(properties, "name");
		this.params = properties;
		this.pageContext = page;
		// These collections are created before any marker or route call. routePoints holds the
		// start and end of the current route.
		routePoints = new ArrayList<LatLng>();
		markerOptions = new MarkerOptions();
		markers = new HashMap<String, Marker>();

		// The spot overlay exists only if a local or remote spot database is ready at construction
		// time. Otherwise getspotDbController returns null and onMapLoaded skips starting it.
		if (SpotDatabaseManager.getInstance().isLocalSpotDBReady()
				|| SpotDatabaseManager.getInstance().isRemoteSpotDBReady()) {
			spotOverlay = new MapSpotController(this);
		}

		this.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		if (willStartLoadingAction != null) {
			ActionMgr.getInstance().sendActionMessage(willStartLoadingAction,
					2);
		}
		try {
			View view = ((LayoutInflater) context2
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.new_map, this);
			mapWrapper = (MapWrapperLayout) view
					.findViewById(R.id.activity_map);
			mapView = ((MapView) view.findViewById(R.id.mapView));

			// A MapView used outside a fragment needs its lifecycle calls forwarded. onCreate,
			// with an empty bundle, and onResume are called once here, and getMapAsync later hands
			// the map to onMapReady.
			mapView.onCreate(new Bundle());
			mapView.onResume();

			mapView.getMapAsync(this);

			// Setting the touch listener for the map object
			mapView.setOnTouchListener(mapTouchListener);
		} catch (Exception e) {
			Logger.logException(e);
		}

		// Base and view properties go first. applyProperties then sets zoom, actions and location,
		// which the action sends below and setupMap depend on.
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		MobUIProperty.applyViewProperties(this, properties, page);
		applyProperties(properties, page);
		if (willStartLoadingAction != null) {
			ActionMgr.getInstance().sendActionMessage(willStartLoadingAction,
					1);
		}
		// Sends the newLocation action once, after the initial location has been applied.
		if (newLocationAction != null) {
			ActionMgr.getInstance().sendActionMessage(newLocationAction,
					1);
		}
		this.baseProperties.applyHiddenState(this, properties);
		// Wraps initialPosition in a TemplateResolver whose callback passes each non-empty
		// resolved value to refreshLocation.
		setupInitialPosition(properties, page);

		setupValueListener();

		// After 8 seconds, report a failed load if the map is still loading
		// and there is no connection.
		Handler handler = new Handler();
		// loading is cleared only by onMapLoaded. If the map has still not loaded after 8000 ms
		// and refreshConnection reports no connection, either an alert is shown or the failure
		// actions are posted with arg1 set to 1.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This assignment replaces any DidFailLoadingMap action with the loadError one. A
				// DidFailLoadingMap action stays when no loadError action is registered.
				if (loadErrorAction != null)
					didFailLoadingAction = loadErrorAction;
				if (loading) {
					if (!AppMgr.getInstance().refreshConnection()) {

						if (didFailLoadingAction == null
								&& loadErrorAction == null) {

							// With neither a failure action nor a loadError action registered, the
							// user sees a fixed alert instead.
							new MobAlertDialog(
									AppMgr.getInstance().getContext(),
									"Map",
									"This Application Requires Internet Connection, your device currently not connected to the Internet.")
									.show();

						} else {
							// Posts the action list directly as a Message to the data store
							// handler, the same form the region-change handlers use.
							Message uiMsg = Message.obtain();
							uiMsg.obj = didFailLoadingAction;
							uiMsg.arg1 = 1;
							ActionMgr.getInstance().getDataStore()
									.sendMessage(uiMsg);
						}

					}
				}
			}
		}, 8000);

	}

	/**
	 * Asks the elevation web service for the height at one point and returns the first result's
	 * elevation as text, or "0.0" on any failure. Longitude is taken first and latitude second,
	 * but the query puts them in lat,lng order. The call blocks on the network, so onCameraIdle
	 * runs it on a background thread.
	 */
	private String fetchElevation(Double lng, Double lat) {
		HttpURLConnection urlConnection = null;
		URL url = null;
		String result = "0.0";
		JSONArray array;
		try {
			String server = "http://maps.googleapis.com/maps/api/elevation/json?locations="
					+ lat + "," + lng + "&sensor=true";
			url = new URL(server);
			urlConnection = (HttpURLConnection) url.openConnection();
			// 15-second connect and read timeouts bound how long the background thread can wait.
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setDoOutput(true);
			int responseCode = urlConnection.getResponseCode();
			String responseString = "";
			// On a non-OK status responseString stays empty, the JSONObject parse throws, and the
			// catch returns the "0.0" default.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					responseString += line;
				}
				br.close();
			}
			JSONObject jsonObject = new JSONObject(responseString);
			array = (JSONArray) jsonObject.get("results");
			result = array.getJSONObject(0).getString("elevation");

			return result;
		} catch (Exception e) {
			return result;
		} finally {
			// Disconnect runs on every path, including the returns inside try and catch.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

	}

	/**
	 * Sets latitude, longitude and elevation from a location string. A comma means a lat,lng pair,
	 * "48.85,2.35" gives 48.85 and 2.35. Other non-empty text is geocoded, and an empty string
	 * takes the tracker's current fix. For a parsed pair, elevation keeps its previous value.
	 */
	private void applyLocationString(String loc) {
		LatLng latlng;
		if (loc.contains(",")) {
			// Only the first two comma parts are read, so "1.5,2.5,9" gives latitude 1.5 and
			// longitude 2.5.
			String str[] = loc.split(",");
			try {
				latitude = Double.parseDouble(str[0]);
				longitude = Double.parseDouble(str[1]);
			} catch (NumberFormatException e) {
				Logger.logException(e);
				latlng = geocodeAddress(loc);
				if (latlng == null) {
					// When geocoding finds nothing, the LocationError actions are handled first
					// and then the tracker's fix is used.
					handleLocationError();
					latitude = LocationTracker.getInstance().getLatitude();
					longitude = LocationTracker.getInstance()
							.getLongitude();
					elevation = LocationTracker.getInstance().getAltitude();
				} else {
					latitude = latlng.latitude;
					longitude = latlng.longitude;
					elevation = LocationTracker.getInstance().getAltitude();
				}
			}

		} else if (loc.equalsIgnoreCase("")) {
			// an empty location falls back to the tracker below
		} else {
			latlng = geocodeAddress(loc);
			if (latlng == null) {
				handleLocationError();
				latitude = LocationTracker.getInstance().getLatitude();
				longitude = LocationTracker.getInstance().getLongitude();
				elevation = LocationTracker.getInstance().getAltitude();
			} else {
				latitude = latlng.latitude;
				longitude = latlng.longitude;
				elevation = LocationTracker.getInstance().getAltitude();
			}
		}
		// Runs after all the branches but matches only the empty case, so it never overrides a
		// parsed or geocoded value.
		if (loc.equalsIgnoreCase("")) {
			latitude = LocationTracker.getInstance().getLatitude();
			longitude = LocationTracker.getInstance().getLongitude();
			elevation = LocationTracker.getInstance().getAltitude();
		}
	}

	/**
	 * Returns the first address line of the first match, or null when the geocoder throws
	 * IOException or finds no match.
	 */
	public static String reverseGeocode(double lat, double lng) {
		String address = null;
		// Uses the app singleton as the context and the device's default locale for the address
		// text.
		Geocoder gcd = new Geocoder(AppExeMain.getInstance(), Locale
				.getDefault());
		try {
			// Asks for at most one match.
			List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address add = addresses.get(0);
				address = add.getAddressLine(0);
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Converts dp to pixels by display density and rounds to nearest. 59 dp at density 2.0 gives
	 * (int)(118 + 0.5) = 118, and at density 1.5 gives (int)(88.5 + 0.5) = 89.
	 */
	private int dpToPixels(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}

	/**
	 * Markers added by the two add-marker methods, keyed by their name. A repeated name replaces
	 * the entry, so removeMarker then reaches only the latest marker with that name.
	 */
	private Map<String, Marker> markers;
	private MapSpotController spotOverlay;

	/**
	 * Stores the raw initialPosition text as a page param under the element name. When that text
	 * exists, also keeps a TemplateResolver for it, which getVariable returns and which stays null
	 * otherwise.
	 */
	private void setupInitialPosition(NSDictionary properties, DataPageLayout page) {
		String placeholder = PageUtils.getStringValue(properties,
				"initialPosition");
		if (placeholder != null) {
			page.putParam(this.elementName, placeholder);
			StringCallback cb = new StringCallback() {
				@Override
				public void onResult(String result) {
					// Null or empty results are ignored, and the current position is kept.
					if (result == null || result.length() <= 0)
						return;
					refreshLocation(result);
				}
			};
			this.positionVariable = new TemplateResolver(placeholder, cb);
		}

	}

	/**
	 * True only while AppMgr is not yet initialized and this view is not INVISIBLE, so a GONE view
	 * still passes. handleLocationError uses it to choose between sending the action now and
	 * handing it to the page.
	 */
	private boolean isMapVisibleOnline() {
		return !AppMgr.getInstance().initialized && this.getVisibility() != View.INVISIBLE;
	}

	/**
	 * Maps the keys of the actions dictionary, compared without regard to case, onto the action
	 * fields; unknown keys are ignored. Gadget events for this element are applied afterwards and
	 * override the dictionary entries, but the gadget pass has no newLocation case.
	 */
	private void registerActionCallbacks(NSDictionary propList) {
		for (String actionName : propList.allKeys()) {
			if (actionName.equalsIgnoreCase("WillStartLoadingMap"))
				willStartLoadingAction = (NSArray) propList
						.objectForKey(actionName);
			else if (actionName.equalsIgnoreCase("DidFailLoadingMap")) {
				didFailLoadingAction = (NSArray) propList
						.objectForKey(actionName);
				// The same DidFailLoadingMap list also becomes the offline action that
				// onCameraMoveStarted sends when there is no network.
				offlineAction = (NSArray) propList.objectForKey(actionName);
			} else if (actionName.equalsIgnoreCase("DidFinishLoadingMap"))
				didFinishLoadingAction = (NSArray) propList
						.objectForKey(actionName);
			else if (actionName.equalsIgnoreCase("LocationError"))
				locationErrorAction = (NSArray) propList
						.objectForKey(actionName);
			else if (actionName.equalsIgnoreCase("loadError"))
				loadErrorAction = (NSArray) propList
						.objectForKey(actionName);
			else if (actionName.equalsIgnoreCase("regionWillChange"))
				regionWillChangeAction = (NSArray) propList
						.objectForKey(actionName);
			else if (actionName.equalsIgnoreCase("regionDidChange"))
				regionDidChangeAction = (NSArray) propList
						.objectForKey(actionName);
			else if (actionName.equalsIgnoreCase("newLocation"))
				newLocationAction = (NSArray) propList
						.objectForKey(actionName);
		}

		// FOR GADGET
		try {
			for (String gadgetName : com.beldevio.android.appexe.UIParts.MobGadget.gadgetEvents
					.keySet()) {
				// Keys take the form element$event: "map1$regionDidChange" gives element map1 and
				// event regionDidChange. If a matching key has no $, reading index 1 throws and
				// the empty catch ends the whole gadget pass.
				String tempElementName = gadgetName.split("\\$")[0];
				if (this.elementName.equalsIgnoreCase(tempElementName)) {
					// When one key holds several action lists, each assignment overwrites the one
					// before, so the last list wins.
					for (NSArray action : com.beldevio.android.appexe.UIParts.MobGadget.gadgetEvents
							.get(gadgetName)) {
						String prop = gadgetName.split("\\$")[1];
						if (prop.equalsIgnoreCase("WillStartLoadingMap"))
							willStartLoadingAction = action;
						else if (prop.equalsIgnoreCase("DidFailLoadingMap"))
							didFailLoadingAction = action;
						else if (prop.equalsIgnoreCase("DidFinishLoadingMap"))
							didFinishLoadingAction = action;
						else if (prop.equalsIgnoreCase("LocationError"))
							locationErrorAction = action;
						else if (prop.equalsIgnoreCase("loadError"))
							loadErrorAction = action;
						else if (prop.equalsIgnoreCase("regionWillChange"))
							regionWillChangeAction = action;
						else if (prop.equalsIgnoreCase("regionDidChange"))
							regionDidChangeAction = action;
					}
				}
			}
		} catch (Exception e) {

		}
		// FOR GADGET

	}

	/**
	 * Reads zoom, actions, GPS and initialPosition from the properties, then applies any gadget
	 * overrides for this element. Last of all, it publishes the location string into the page
	 * under the element name.
	 */
	private void applyProperties(NSDictionary properties, DataPageLayout page) {
		if (properties.containsKey("zoom")) {
			NSNumber value = (NSNumber) properties
					.objectForKey("zoom");
			zoom = value.intValue();
			SharedPreferences preferences = AppMgr.getInstance().getContext()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
			// The zoom is also saved as text under __MAPZOOM__ in the CommSettings preferences.
			// commit writes synchronously.
			preferences.edit().putString("__MAPZOOM__", zoom + "").commit();
		}
		if (properties.containsKey("actions"))
			registerActionCallbacks((NSDictionary) properties
					.objectForKey("actions"));

		// Tracking starts only when GPS is present and true.
		if (properties.containsKey("GPS")
				&& ((NSNumber) properties.objectForKey(
						"GPS")).boolValue()) {
			LocationTracker.getInstance().startTracking();
		}
		if (properties.containsKey("initialPosition")) {
			String initialPopsition = PageUtils.getStringValue(properties,
					"initialPosition");
			this.location = initialPopsition;
			// With direct resolution on, the placeholder is resolved once against the page data. A
			// null or empty result keeps the raw text, which applyLocationString then geocodes as
			// an address.
			if (AppSettings.directVariableResolution) {
				if (PageUtils.containsPlaceholder(location)) {
					DataPageLayout pageLayout = page;
					if (pageLayout != null) {
						String valus = PageUtils.resolveExpression(page.getPageData(), location, null);
						if (valus != null && valus.length() > 0)
							location = valus;
					}
				}
				applyLocationString(location);
			} else {
				if (PageUtils.containsPlaceholder(initialPopsition)) {
					Logger.debug("rowan", "MapView mInitialPopsition : "
							+ initialPopsition);
					if (page != null) {

						// Page data is used only when the current page node is flagged for
						// transfer. Otherwise location becomes empty, applyLocationString is
						// skipped below, and latitude and longitude are left as they were.
						if (PageManager.getInstance().isTransferFlagged(
								PageManager.getInstance()
										.getCurrentPageNode().getName())) {
							NSDictionary pageParams = page
									.getPageData();
							String stringvalues;
							// The literal pattern [latitude],[longitude] is split at the comma,
							// and each bracketed name is looked up separately in the page data.
							// Values "40.7" and "-74.0" give the location "40.7,-74.0".
							if (initialPopsition
									.contains("[latitude],[longitude]")) {
								StringTokenizer st1 = new StringTokenizer(
										initialPopsition, ",");
								String convertedLatiude = st1.nextToken();
								String convertedLongitude = st1.nextToken();
								latitudeText = PageUtils
										.getStringValue(
												pageParams,
												convertedLatiude.replace("[", "")
														.replace("]", ""));
								longitudeText = PageUtils
										.getStringValue(
												pageParams,
												convertedLongitude.replace("[",
														"").replace("]", ""));
								latitude = Double.parseDouble(latitudeText);
								longitude = Double.parseDouble(longitudeText);

								stringvalues = latitudeText + "," + longitudeText;
								Logger.debug("lat nd long", ">>>>"
										+ stringvalues);
							} else {
								// Any other placeholder has all its brackets stripped and is
								// looked up as one page key, so "[pos]" reads the key pos.
								stringvalues = PageUtils.getStringValue(
										pageParams,
										initialPopsition.replace("[", "")

										.replace("]", ""));
							}
							if (stringvalues != null) {
								location = stringvalues;

							}

						} else {
							location = "";
						}
					} else {
						if (PageUtils.containsPlaceholder(initialPopsition)) {
							String values = PageUtils
									.resolveExpression(
											pageContext.getPageData(),
											initialPopsition, null);
							if (values != null) {
								initialPopsition = values;
							}
						}
						location = initialPopsition;
					}
					// If no value was found, nothing is applied and the previous coordinates stay.
					if (location != null && location.length() > 0) {
						applyLocationString(location);

					}

				} else {
					Logger.debug("rowan", "MapView initialposition not variable : "
							+ PageUtils.getStringValue(properties,
									"initialPosition"));
					applyLocationString(PageUtils.getStringValue(properties,
							"initialPosition"));
				}
			}
		}

		// FOR GADGET
		if (com.beldevio.android.appexe.UIParts.MobGadget.objectNames != null) {
			for (int index = 0; index < com.beldevio.android.appexe.UIParts.MobGadget.objectNames
					.size(); index++) {
				String propertyValue = com.beldevio.android.appexe.UIParts.MobGadget.objectNames
						.get(index);
				if (PageUtils.containsPlaceholder(propertyValue)) {
					propertyValue = PageUtils
							.resolveExpression(
									page.getPageData(),
									propertyValue, null);
				}
				if (this.elementName.equalsIgnoreCase(propertyValue)) {

					if ("initialPosition"
							.equalsIgnoreCase(com.beldevio.android.appexe.UIParts.MobGadget.propertyNames
									.get(index))) {
						location = com.beldevio.android.appexe.UIParts.MobGadget.propertyValues
								.get(index);
						applyLocationString(location);
					}
					if ("zoom"
							.equalsIgnoreCase(com.beldevio.android.appexe.UIParts.MobGadget.propertyNames
									.get(index))) {
						try {
							zoom = Integer
									.parseInt(com.beldevio.android.appexe.UIParts.MobGadget.propertyValues
											.get(index));
						} catch (Exception e) {

						}
					}
					if ("GPS"
							.equalsIgnoreCase(com.beldevio.android.appexe.UIParts.MobGadget.propertyNames
									.get(index))
							&& com.beldevio.android.appexe.UIParts.MobGadget.propertyValues
									.get(index).equalsIgnoreCase("true")) {
						LocationTracker.getInstance().startTracking();
					}

				}
			}

		}
		// FOR GADGET

		PageUtils.putPageValue(page, this.elementName,
				new com.dd.plist.NSString(location));
	}

	/**
	 * Installs the handler for a new value assigned to this element. Null or non-string values
	 * return -1. Templated strings are resolved against the element's own properties, not the page
	 * data. The result is stored in the page, re-applied as the location, and 1 is returned.
	 */
	private void setupValueListener() {
		this.baseProperties
				.setValueListener(new BaseProperties.mainValueListener() {
					@Override
					public int resolve(DataPageLayout page, Object value) {
						String locStr = null;
						if (value == null)
							return -1;
						try {
							// A non-String value makes this cast throw ClassCastException, which
							// is reported as -1.
							locStr = (String) value;
						} catch (Exception e) {
							return -1;
						}
						if (TemplateResolver.isDynamic(locStr))
							locStr = TemplateResolver.resolve(locStr, params);
						if (locStr == null)
							return -1;
						page.putUpdatedData(elementName, new com.dd.plist.NSString(
								locStr));
						// refreshLocation only updates the stored coordinates. The camera moves
						// there the next time setupMap or setScale uses them.
						MobMap2.this.refreshLocation(locStr);
						return 1;
					}
				});
	}

	/**
	 * Overlay with a target image the size of the map and four bold labels: latitude, longitude,
	 * elevation and a GPS-enabled flag. Sizes and positions come from the map's current width and
	 * height, so an overlay built before layout gets zero size.
	 */
	private class ScopeView extends FrameLayout {

		/**
		 * Fixed ids for the children, local to this overlay.
		 */
		int imageViewId = 0xff;
		int latitudeLabelId = 10;
		int longitudeLabelId = 11;
		int accuracyLabelId = 12;
		int elevationLabelId = 13;
		private TextView latitudeLabel, longitudeLabel, elevationLabel,
				accuracyLabel;

		public ScopeView(Context context) {
			super(context);
			setBackgroundColor(0);
			// showScope finds an existing overlay by this id.
			setId(0xabcd);
			int width = MobMap2.this.getWidth();
			int height = MobMap2.this.getHeight();
			this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			ImageView imageView = new ImageView(AppMgr.getInstance().getContext());
			imageView.setId(imageViewId);
			imageView.setBackgroundResource(R.drawable.target_scope);
			addView(imageView, new LinearLayout.LayoutParams(width, height));
			int id = latitudeLabelId;
			// For a 1080 by 1920 map, x = 360 - 72 = 288 px and y = 384 px. The longitude label
			// lands at x = 648 - 72 = 576, and the two lower rows at y = 1920 / 6 = 320.
			double x = width * 1 / 3.0 - width * 0.2 / 3.0;
			double y = height * 1 / 5.0;
			latitudeLabel = createLabel(id, x, y);

			id = longitudeLabelId;
			x = width * 3 / 5.0 - width * 0.2 / 3.0;
			y = height * 1 / 5.0;
			longitudeLabel = createLabel(id, x, y);

			id = elevationLabelId;
			x = width * 3 / 5.0 - width * 0.2 / 3.0;
			y = height * 1 / 6.0;
			elevationLabel = createLabel(id, x, y);

			id = accuracyLabelId;
			x = width * 1 / 3.0 - width * 0.2 / 3.0;
			y = height * 1 / 6.0;
			accuracyLabel = createLabel(id, x, y);
			// The first text comes from the stored centre. onCameraIdle replaces it with the
			// camera target after each move.
			latitudeLabel.setText(lineBreaks + latitude);
			longitudeLabel.setText(lineBreaks + longitude);
			elevationLabel.setText(elevation + "");
			// Shows "true" or "false" from isGpsEnabled, not a distance.
			accuracyLabel.setText(LocationTracker.getInstance()
					.isGpsEnabled()
					+ "");

			addView(latitudeLabel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(longitudeLabel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(elevationLabel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(accuracyLabel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Places the label at absolute X and Y inside the frame. The 15-character length filter
		 * also applies to setText, so after seven line breaks at most eight characters of a
		 * coordinate show: 51.507351 appears as 51.50735.
		 */
		private TextView createLabel(int id, double x, double y) {
			TextView label = new TextView(AppMgr.getInstance().getContext());
			label.setId(id);
			label.setBackgroundColor(0);
			label.setTextColor(Color.BLACK);
			label.setX((int) x);
			label.setY((int) y);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					15) });
			return label;
		}
	}

	/**
	 * True until onMapLoaded runs. The 8-second failure check in the constructor reads it.
	 */
	private boolean loading = true;

	/**
	 * Until this runs, googleMap is null. The wrapper receives the map together with a 59 dp
	 * offset converted to pixels, and setupMap then configures the map.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		this.mapWrapper.setMapAndOffset(googleMap, dpToPixels(
				AppExeMain.getInstance(), 59));
		setupMap();
	}

	/**
	 * markerOptions is a single shared options object. The add calls change only its position, and
	 * showAddress also its title, so earlier settings carry over to markers added later.
	 */
	private ArrayList<LatLng> routePoints;
	private MarkerOptions markerOptions;

	/**
	 * showRoute builds a new executor per request from these values: 60 core threads, 80 maximum,
	 * a queue of capacity 80 and a 20-second idle timeout.
	 */
	int poolCoreSize = 60;
	int poolMaxSize = 80;
	int keepAliveSeconds = 20;

	/**
	 * Dictionary from the latest showRoute call. DirectionsTask reads its success and error lists
	 * when the download finishes.
	 */
	public NSDictionary routeProperties;
	private ArrayList<LatLng> routePath = null;
	private PolylineOptions routeLine = null;
	/**
	 * Set by addCurrentMarker and removed by removeCurrentMarker.
	 */
	private Marker currentMarker;
	/**
	 * Icons for the info window buttons. Each add call replaces them, and getInfoWindow uses the
	 * latest values for every marker.
	 */
	private Drawable leftIcon, rightIcon;
	private ImageButton leftButton, rightButton;
	int leftIconRes = R.drawable.info_dark00;
	int rightIconRes = R.drawable.info_dark00;
	private OnInfoWindowElemTouchListener leftButtonTouchListener;
	private OnInfoWindowElemTouchListener rightButtonTouchListener;
	private TextView titleView;
	private TextView subtitleView;

	/**
	 * Like addMarker, but the marker image is loaded from the asset path URL and scaled to 60x60
	 * px, and width and height must parse as floats. A bad number or a null value returns -1. Any
	 * other exception goes to the last catch, and the method returns 1.
	 */
	public int addMarkerWithIcons(final String lat, final String lng,
			final String title, final String subTitle, final String name,
			final String leftIconName, String rightIconName, boolean draggable,
			NSArray actions, String URL, String width, String height) {
		try {
			this.actions = actions;
			// Icon names are matched, regardless of case, against four built-in drawables. An
			// empty name keeps the previous icon. Any other text is opened as an asset path, and
			// the old icon stays if that fails.
			if (leftIconName.equalsIgnoreCase("detaildisclosure")) {
				leftIconRes = R.drawable.detail_disclosure00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("contactadd")) {
				leftIconRes = R.drawable.contact_add_00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("infodark")) {
				leftIconRes = R.drawable.info_dark00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("infolight")) {
				leftIconRes = R.drawable.info_light00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("")) {
			} else {
				try {
					this.leftIcon = Drawable.createFromStream(AppExeMain
							.getInstance().getAssets().open(leftIconName), null);
				} catch (Exception e) {
				}
			}
			if (rightIconName.equalsIgnoreCase("detaildisclosure")) {
				rightIconRes = R.drawable.detail_disclosure00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("contactadd")) {
				rightIconRes = R.drawable.contact_add_00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("infodark")) {
				rightIconRes = R.drawable.info_dark00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("infolight")) {
				rightIconRes = R.drawable.info_light00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("")) {
			} else {
				try {
					this.rightIcon = Drawable.createFromStream(AppExeMain
							.getInstance().getAssets().open(rightIconName),
							null);
				} catch (Exception e) {
				}
			}
			String dataLat = null;
			String dataLng = null;
			double latitude = 0;
			double longitude = 0;

			// Coordinates may be templates, resolved against the current page's data; plain
			// strings are used as given.
			if (TemplateResolver.isDynamic(lat)) {
				DataPageLayout currentPage = PageUtils.getCurrentPage();
				dataLat = lat;
				dataLat = TemplateResolver.resolve(dataLat, currentPage.getPageData());
			} else {
				dataLat = lat;
			}
			if (TemplateResolver.isDynamic(lng)) {
				DataPageLayout currentPage = PageUtils.getCurrentPage();
				dataLng = lng;
				dataLng = TemplateResolver.resolve(dataLng, currentPage.getPageData());
			} else {
				dataLng = lng;
			}

			try {
				latitude = Double.parseDouble(dataLat);
				longitude = Double.parseDouble(dataLng);

				float width1 = Float.parseFloat(width);
				float height1 = Float.parseFloat(height);

				LatLng position = new LatLng(latitude, longitude);
				Drawable d = Drawable.createFromStream(AppExeMain
						.getInstance().getAssets().open(URL), null);
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				// The image is scaled to a fixed 60x60 px, whatever its source size, without
				// filtering.
				Bitmap mMarkerIcon = Bitmap.createScaledBitmap(bitmap, 60, 60,
						false);
				markerOptions.position(position);
				// Each add moves the camera onto the new marker at the stored zoom.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
				Marker m = googleMap.addMarker(markerOptions);
				m.setTitle(title);
				m.setSnippet(subTitle);
				m.setIcon(BitmapDescriptorFactory.fromBitmap(mMarkerIcon));
				// The custom info window is installed only when draggable is true. The adapter
				// belongs to the whole map, though, so once set it serves every marker.
				if (draggable) {
					googleMap.setInfoWindowAdapter(infoWindowAdapter);
				}
				markers.put(name, m);
				if (newLocationAction != null) {
					ActionMgr.getInstance().sendActionMessage(newLocationAction,
							1);
				}
			} catch (NumberFormatException e) {
				return -1;
			}
		} catch (NullPointerException e) {
			Logger.logException(e);
			Logger.debug("rowan", "AddMarker NullPointerException ");
			return -1;
		} catch (Exception t) {
		}
		return 1;

	}

	/**
	 * A non-null view from getInfoWindow replaces the whole default window, so getInfoContents is
	 * not consulted while this adapter is set.
	 */
	GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

		@Override
		public View getInfoContents(Marker marker) {

			return null;
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			ViewGroup infoWindow = (ViewGroup) AppExeMain.getInstance()
					.getLayoutInflater()
					.inflate(R.layout.custominfo, null);
			double dpi = AppMgr.getInstance().getContext().getResources()
					.getDisplayMetrics().densityDpi;
			// Screen diagonal in inches is sqrt((w/dpi)^2 + (h/dpi)^2). A 1080x1920 screen at 480
			// dpi gives sqrt(2.25^2 + 4^2), about 4.59.
			double x = ScreenMetrics.getInstance().getCurrentWidth();
			double y = ScreenMetrics.getInstance().getCurrentHeight();
			double x1 = Math.pow(x / dpi, 2);
			double y1 = Math.pow(y / dpi, 2);
			// screen diagonal in inches
			Double screenInches = new Double(Math.sqrt(x1 + y1));
			titleView = ((TextView) infoWindow.findViewById(R.id.titleTextView));
			subtitleView = ((TextView) infoWindow
					.findViewById(R.id.subTitletextView));
			titleView.setText(marker.getTitle());
			subtitleView.setText(marker.getSnippet());
			
			leftButton = ((ImageButton) infoWindow
					.findViewById(R.id.imageView2));
			leftButton.setBackground(leftIcon);
			rightButton = ((ImageButton) infoWindow
					.findViewById(R.id.imageView3));
			rightButton.setBackground(rightIcon);
			// intValue truncates, so 6.9 inches counts as 6. Only screens of 7 inches or more get
			// 370x120 px. Below that, only widths of exactly 1080 or 720 px resize the window and
			// text; other widths keep the layout's own size.
			if (screenInches.intValue() > 6) {
				((RelativeLayout) infoWindow.findViewById(R.id.prelative))
						.setLayoutParams(new RelativeLayout.LayoutParams(370,
								120));
			} else {
				if (ScreenMetrics.getInstance().getCurrentWidth() == 1080) {
					((RelativeLayout) infoWindow.findViewById(R.id.prelative))
							.setLayoutParams(new RelativeLayout.LayoutParams(
									780, 250));
					titleView.setTextSize(16);
					subtitleView.setTextSize(15);
				} else if (ScreenMetrics.getInstance().getCurrentWidth() == 720) {
					((RelativeLayout) infoWindow.findViewById(R.id.prelative))
							.setLayoutParams(new RelativeLayout.LayoutParams(
									580, 180));
					titleView.setTextSize(14);
					subtitleView.setTextSize(13);
				}

			}

			// New listeners are built for each window. The left one opens spot details for the
			// marker that produced this window, and the right one runs the RightButtonClicked
			// actions.
			leftButtonTouchListener = new OnInfoWindowElemTouchListener(
					leftButton) {

				@Override
				protected void onClickConfirmed(View arg0,
						Marker selectedMarker) {
					openSpotDetails(marker.getId(), marker.getTitle(),
							marker.getSnippet());

				}

			};
			rightButtonTouchListener = new OnInfoWindowElemTouchListener(
					rightButton) {

				@Override
				protected void onClickConfirmed(View arg0,
						Marker selectedMarker) {

					onRightButtonClicked();

				}

			};
			leftButtonTouchListener.setMarker(marker);
			rightButtonTouchListener.setMarker(marker);
			rightButton.setOnTouchListener(rightButtonTouchListener);
			leftButton.setOnTouchListener(leftButtonTouchListener);
			mapWrapper.setMarkerAndInfoView(marker, infoWindow);

			return infoWindow;

		}
	};

	/**
	 * Walks the last stored action array and sends every RightButtonClicked list found in an
	 * entry's actions dictionary, one message per entry.
	 */
	public void onRightButtonClicked() {

		if (actions == null)
			return;
		NSDictionary pageActionProperty = null;
		NSArray onRightButtonClickedAction = null;

		for (int i = 0; i < actions.count(); i++) {
			// Each element must be a dictionary; its actions key holds the event map.
			pageActionProperty = (NSDictionary) ((NSDictionary) actions.objectAtIndex(i)).objectForKey("actions");

			if (pageActionProperty != null) {
				onRightButtonClickedAction = null;
				if (pageActionProperty.containsKey("RightButtonClicked")) {
					onRightButtonClickedAction = (NSArray) pageActionProperty
							.objectForKey("RightButtonClicked");
				}
				if (onRightButtonClickedAction != null) {
					ActionMgr.getInstance().sendActionMessage(
							onRightButtonClickedAction, 2);
				}

			}

		}

	}

	/**
	 * Places a marker with the default pin at the resolved coordinates, moves the camera there and
	 * stores the marker under name. Unlike addMarkerWithIcons, any exception is logged and returns
	 * -1.
	 */
	public int addMarker(String lat, String lng, String title, String subTitle,
			String name, String leftIconName, String rightIconName,
			boolean draggable, NSArray actions) {

		try {
			this.actions = actions;
			if (leftIconName.equalsIgnoreCase("detaildisclosure")) {
				leftIconRes = R.drawable.detail_disclosure00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("contactadd")) {
				leftIconRes = R.drawable.contact_add_00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("infodark")) {
				leftIconRes = R.drawable.info_dark00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("infolight")) {
				leftIconRes = R.drawable.info_light00;
				this.leftIcon = AppExeMain.getInstance().getResources()
						.getDrawable(leftIconRes);
			} else if (leftIconName.equalsIgnoreCase("")) {
			} else {
				try {
					this.leftIcon = Drawable.createFromStream(AppExeMain
							.getInstance().getAssets().open(leftIconName), null);
				} catch (Exception e) {
				}
			}
			if (rightIconName.equalsIgnoreCase("detaildisclosure")) {
				rightIconRes = R.drawable.detail_disclosure00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("contactadd")) {
				rightIconRes = R.drawable.contact_add_00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("infodark")) {
				rightIconRes = R.drawable.info_dark00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("infolight")) {
				rightIconRes = R.drawable.info_light00;
				this.rightIcon = AppExeMain.getInstance().getResources()
						.getDrawable(rightIconRes);
			} else if (rightIconName.equalsIgnoreCase("")) {
			} else {
				try {
					this.rightIcon = Drawable.createFromStream(AppExeMain
							.getInstance().getAssets().open(rightIconName),
							null);
				} catch (Exception e) {
				}
			}
			String dataLat = null;
			String dataLng = null;
			double latitude = 0;
			double longitude = 0;

			if (TemplateResolver.isDynamic(lat)) {
				DataPageLayout currentPage = PageUtils.getCurrentPage();
				dataLat = lat;
				dataLat = TemplateResolver.resolve(dataLat, currentPage.getPageData());
			} else {
				dataLat = lat;
			}
			if (TemplateResolver.isDynamic(lng)) {
				DataPageLayout currentPage = PageUtils.getCurrentPage();
				dataLng = lng;
				dataLng = TemplateResolver.resolve(dataLng, currentPage.getPageData());
			} else {
				dataLng = lng;
			}

			// These parse failures are not NullPointerException, so the generic catch takes them
			// and the method returns -1.
			latitude = Double.parseDouble(dataLat);
			longitude = Double.parseDouble(dataLng);
			LatLng position = new LatLng(latitude, longitude);
			markerOptions.position(position);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
			Marker m = googleMap.addMarker(markerOptions);
			m.setTitle(title);
			m.setSnippet(subTitle);
			if (draggable) {
				googleMap.setInfoWindowAdapter(infoWindowAdapter);
			}
			markers.put(name, m);
			if (newLocationAction != null) {
				ActionMgr.getInstance().sendActionMessage(newLocationAction,
						1);
			}
		} catch (NullPointerException e) {
			Logger.logException(e);
			Logger.debug("rowan", "AddMarker NullPointerException ");
			return -1;
		} catch(Exception t){
			Logger.logException(t);
			return -1;
		}
		return 1;

	}

	/**
	 * Clears only when a route with at least two points was stored. googleMap.clear removes every
	 * marker and polyline, not just the route.
	 */
	public int clearRoute() {
		if (routePoints.size() > 1) {
			routePoints.clear();
			googleMap.clear();
		}

		return 1;
	}

	/**
	 * currentMarker stays set after removal, so a second call also returns 1.
	 */
	public int removeCurrentMarker() {
		if (currentMarker != null) {
			currentMarker.remove();
			return 1;
		}
		return -1;
	}

	/**
	 * For each action entry it writes markerid, title and subtitle into the page data, reads
	 * locname for the marker from the spotdetail table, then sends that entry's LeftButtonClicked
	 * list. The page data is therefore filled before the actions run. The info window passes the
	 * map's own marker id as markerName.
	 */
	public void openSpotDetails(String markerName, String title,
			String subTitle) {

		if (actions == null)
			return;
		NSDictionary pageActionProperty = null;

		NSArray onLeftButtonClickedAction = null;

		for (int i = 0; i < actions.count(); i++) {
			pageActionProperty = (NSDictionary) actions.objectAtIndex(i);

			NSDictionary actionMap = (NSDictionary) pageActionProperty
					.objectForKey("actions");
			NSDictionary params = (NSDictionary) pageActionProperty
					.objectForKey("params");
			String mId = markerName;
			// Placeholder resolution changes only the markerid page value; the database query
			// still uses the original markerName.
			if (PageUtils.containsPlaceholder(mId)) {
				mId = PageUtils.resolveExpression(
						pageContext.getPageData(), mId, null);

			}
			pageContext.putPageData("markerid", new com.dd.plist.NSString(mId));
			pageContext.putPageData("title", new com.dd.plist.NSString(title));
			pageContext.putPageData("subtitle", new com.dd.plist.NSString(subTitle));

			Cursor res = null;
			// An IllegalStateException from the query is treated as a closed database. It is
			// reopened with the app context and the query tried once more; a second failure is
			// logged and res stays null.
			try {
				res = LocalDbManager.getInstance().query("spotdetail",
						null, "markerid=?", new String[] { markerName }, null, null, null);

			} catch (IllegalStateException e) {
				try {
					LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
					res = LocalDbManager.getInstance().query("spotdetail",
							null, "markerid=?", new String[] { markerName }, null, null, null);

				} catch (Exception ex) {
					Logger.error(
							"localdb",
							"localDatabaseSelect SELECT * FROM spotdetail WHERE markerid="
									+ markerName + " ' result CRASHED");
					Logger.logException(ex);
				}
			}
			// With several rows, each one overwrites locname, so the last row's value remains.
			if (res != null && res.moveToFirst()) {
				do {

					String locName = res.getString(res
							.getColumnIndex("locname"));
					pageContext.putPageData("locname", new com.dd.plist.NSString(locName));

				} while (res.moveToNext());
			}
			if (res != null)
				res.close();

			if (actionMap != null) {
				onLeftButtonClickedAction = null;
				if (actionMap.containsKey("LeftButtonClicked")) {
					onLeftButtonClickedAction = (NSArray) actionMap
							.objectForKey("LeftButtonClicked");
				}
				if (onLeftButtonClickedAction != null) {
					ActionMgr.getInstance().sendActionMessage(
							onLeftButtonClickedAction, 2);

				}

			}

		}

	}

	/**
	 * Returns -1 when no overlay is shown; otherwise it detaches the overlay and clears the scope
	 * state that onCameraIdle checks.
	 */
	public int removeScope() {
		if (scopeView == null)
			return -1;
		removeView(scopeView);
		scopeVisible = false;
		scopeView = null;
		return 1;
	}

	/**
	 * Uses the shared markerOptions, so a title left by showAddress carries over. Zoom here is
	 * fixed at 14, not the stored zoom.
	 */
	public int addCurrentMarker(double lat, double longitude) {
		try {
			LatLng currentLoc = new LatLng(lat, longitude);
			markerOptions.position(currentLoc);
			googleMap
					.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc,
							14));
			currentMarker = googleMap.addMarker(markerOptions);
			if (newLocationAction != null) {
				ActionMgr.getInstance().sendActionMessage(newLocationAction, 1);
			}
		} catch (Exception e) {
			Logger.logException(e);
			return -1;
		}
		return 1;
	}

	/**
	 * Always returns 1. An address that cannot be resolved still raises LocationError and falls
	 * back to the tracker fix inside applyLocationString.
	 */
	public int refreshLocation(String arg) {
		location = arg;
		applyLocationString(location);
		return 1;
	}

	/**
	 * Returns the first of up to five geocoder matches that has both coordinates. Returns null
	 * when no geocoder is present, on IOException, or when nothing matches.
	 */
	public LatLng geocodeAddress(String name) {
		List<LatLng> returnLatLng = null;
		if (Geocoder.isPresent()) {
			List<Address> addressList = null;
			try {
				addressList = new Geocoder(AppExeMain.getInstance())
						.getFromLocationName(name, 5);
				returnLatLng = new ArrayList<LatLng>(addressList.size());
			} catch (IOException e) {
				return null;
			}
			for (Address address : addressList) {
				if (address.hasLatitude() && address.hasLongitude()) {
					returnLatLng.add(new LatLng(address.getLatitude(),
							address.getLongitude()));
				}
			}
		}
		if (returnLatLng == null || returnLatLng.isEmpty())
			return null;
		return returnLatLng.get(0);

	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return elementName;
	}

	/**
	 * Null when the properties had no initialPosition.
	 */
	public TemplateResolver getVariable() {
		return positionVariable;
	}

	public MapSpotController getspotDbController() {
		return spotOverlay;
	}

	/**
	 * Returns -1 when the overlay's id is already found under this view. ScopeView reads this
	 * view's size when it is created, so call this only after layout.
	 */
	public int showScope() {
		if (findViewById(0xabcd) != null)
			return -1;
		scopeVisible = true;
		scopeView = new ScopeView(getContext());
		this.addView(scopeView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return 1;
	}

	/**
	 * Removes everything drawn on the map. The markers map and routePoints keep their entries, so
	 * clearRoute and showRoute still see the old points.
	 */
	public int clearMap() {
		googleMap.clear();
		return 1;
	}

	/**
	 * Returns -1 when nothing is stored under that name. The entry stays in markers after removal.
	 */
	public int removeMarker(String markerName) {

		Marker marker = markers.get(markerName);
		if (marker != null) {
			marker.remove();
			return 1;
		}
		return -1;
	}

	/**
	 * Runs at the start of every camera move, whatever its reason. It sends the offline action
	 * when there is no network, then both the regionWillChange and regionDidChange lists with
	 * argument 1.
	 */
	@Override
	public void onCameraMoveStarted(int reason) {

		if (!isNetworkConnected())
			if (offlineAction != null) {
				ActionMgr.getInstance().sendActionMessage(
						offlineAction, 1);
			}
		if (regionWillChangeAction != null) {
			ActionMgr.getInstance().sendActionMessage(
					regionWillChangeAction, 1);
		}
		if (regionDidChangeAction != null) {
			ActionMgr.getInstance().sendActionMessage(
					regionDidChangeAction, 1);
		}
	}

	/**
	 * True only when an active network exists and is both available and connected. Any exception,
	 * a null manager included, gives false.
	 */
	public boolean isNetworkConnected() {

		ConnectivityManager cm = null;

		boolean yesNetwork = false;
		try {
			cm = (ConnectivityManager) AppExeMain.getInstance()
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);

			NetworkInfo i = cm.getActiveNetworkInfo();
			if (i == null)
				return false;
			if (!i.isAvailable())
				return false;
			if (!i.isConnected())
				return false;
			return true;
		} catch (Exception e) {
			e.getMessage();
			return false;
		}
	}

	/**
	 * Returns true only when the action was sent at once. Otherwise the actions are handed to the
	 * page through setPageActions and false is returned, as it also is when no LocationError
	 * action exists.
	 */
	public boolean handleLocationError() {
		if (locationErrorAction != null) {
			if (isMapVisibleOnline()) {
				ActionMgr.getInstance().sendActionMessage(
						locationErrorAction, 2);
				return true;
			} else {
				pageContext.setPageActions(locationErrorAction);

			}
		}
		return false;
	}

	/**
	 * Set only from DidFailLoadingMap in registerActionCallbacks; gadget events leave it
	 * unchanged.
	 */
	private NSArray offlineAction;
	private NSArray regionDidChangeAction;
	/**
	 * Holds the newLocation action registered for this map.
	 */
	private NSArray newLocationAction;

	/**
	 * Needs googleMap to be set, so it runs from onMapReady. The camera animates to the centre and
	 * zoom worked out during construction, which is 0,0 at zoom 0 when neither position nor zoom
	 * was given.
	 */
	public void setupMap() {
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
				longitude), zoom));

		googleMap.getUiSettings().setCompassEnabled(true);
		// Ends the loading state checked by the 8-second timer, starts the spot overlay on this
		// MapView, then sends DidFinishLoadingMap.
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				loading = false;
				if (spotOverlay != null)
					spotOverlay.start(mapView);
				if (didFinishLoadingAction != null) {
					ActionMgr.getInstance().sendActionMessage(
							didFinishLoadingAction, 1);
				}
			}
		});
		googleMap.setOnCameraIdleListener(cameraChangeListener);
		googleMap.setOnCameraMoveStartedListener(this);
	}

	/**
	 * After each camera move, and only while the scope is shown, updates the scope labels from the
	 * camera target. It also sends regionWillChange once per gesture.
	 */
	private GoogleMap.OnCameraIdleListener cameraChangeListener = new GoogleMap.OnCameraIdleListener() {

		@Override
		public void onCameraIdle() {
			try {

				if (MobMap2.this.scopeVisible) {
					LatLng medValue = googleMap
							.getCameraPosition().target;
					// Two-decimal pattern. After the Double round trip, "123.456" shows as 123.46
					// and "10" shows as 10.0.
					DecimalFormat df2 = new DecimalFormat("#.##");
					// fetchElevation blocks on the network, so it runs on its own thread and the
					// label update is posted back to the UI thread. scopeView is checked again
					// there because the overlay may have been removed in the meantime.
					new Thread(new Runnable() {
						@Override
						public void run() {
							String elevation = fetchElevation(medValue.longitude,
									medValue.latitude);
							MobMap2.this.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (scopeView != null)
											scopeView.elevationLabel.setText(""
													+ Double.valueOf(df2.format(Double
															.parseDouble(elevation))));
									} catch (Exception e) {
										Logger.logException(e);
									}
								}
							});
						}
					}).start();
					scopeView.latitudeLabel
							.setText(MobMap2.this.lineBreaks + medValue.latitude);
					scopeView.longitudeLabel
							.setText(MobMap2.this.lineBreaks + medValue.longitude);
					scopeView.accuracyLabel.setText(LocationTracker.getInstance()
							.isGpsEnabled()
							+ "");
					if (regionWillChangeAction != null && !regionChanging) {

						regionChanging = true;
						regionChanging = true;
						Message uiMsg = Message.obtain();
						uiMsg.obj = regionWillChangeAction;
						uiMsg.arg1 = 2;
						ActionMgr.getInstance().getDataStore()
								.sendMessage(uiMsg);
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}

		}
	};

	// Keeps the parent from intercepting map gestures and reports region changes
	View.OnTouchListener mapTouchListener = new View.OnTouchListener() {

		// Every DOWN, MOVE and UP re-registers the same idle listener. DOWN stops the parent
		// intercepting touches so a scrolling container does not take map drags. UP allows
		// interception again and, if a will-change was sent, sends regionDidChange once and resets
		// the flag. Returns true for each action.
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				try {
					googleMap.setOnCameraIdleListener(cameraChangeListener);
					mapView.getParent().requestDisallowInterceptTouchEvent(true);
				} catch (Exception e) {
				}
			} else if (action == MotionEvent.ACTION_UP) {
				if (googleMap != null) {
					googleMap.setOnCameraIdleListener(cameraChangeListener);
					mapView.getParent().requestDisallowInterceptTouchEvent(false);
					if (regionChanging) {
						if (regionDidChangeAction != null) {
							Message uiMsg = Message.obtain();
							uiMsg.obj = regionDidChangeAction;
							uiMsg.arg1 = 2;
							ActionMgr.getInstance().getDataStore()
									.sendMessage(uiMsg);
						}
						regionChanging = false;
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE && googleMap != null) {
				googleMap.setOnCameraIdleListener(cameraChangeListener);
				if (regionWillChangeAction != null && !regionChanging) {
					regionChanging = true;
					Message uiMsg = Message.obtain();
					uiMsg.obj = regionWillChangeAction;
					uiMsg.arg1 = 2;
					ActionMgr.getInstance().getDataStore()
							.sendMessage(uiMsg);
				}
			}
			return true;
		}
	};

	/**
	 * Geocodes the text and adds a marker titled with it at zoom 14. Returns -1 when nothing is
	 * found or any exception occurs. The title stays on the shared markerOptions for later
	 * markers.
	 */
	public int showAddress(String address) {
		try {
			LatLng latlng = geocodeAddress(address);
			if (latlng != null) {
				markerOptions.position(latlng);
				markerOptions.title(address);

				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
				Marker marker = googleMap.addMarker(markerOptions);
				if (newLocationAction != null) {
					ActionMgr.getInstance().sendActionMessage(newLocationAction, 1);
				}
				return 1;
			}
		} catch (Exception ee) {
		}
		return -1;
	}

	/**
	 * Geocodes start and end and adds a marker at each, with hue 300 for the start and 120 for the
	 * end. It then starts DirectionsTask on a single-use pool; the route line arrives later in
	 * onPostExecute. Returns -2 once both ends are found, and -1 when either fails to geocode or
	 * an exception occurs.
	 */
	public int showRoute(String start, String end, String transportation,
			boolean useTraffic, NSDictionary properties) {
		this.routeProperties = properties;
		try {
			// The transport mode is only checked; the route request does not use it.
			if (!transportation.equalsIgnoreCase("car")
					&& !transportation.equalsIgnoreCase("public")) {
				transportation.equalsIgnoreCase("walk");
			}

			// A previous route with two points is cleared, together with everything else drawn on
			// the map.
			if (routePoints.size() > 1) {
				routePoints.clear();
				googleMap.clear();
			}
			LatLng latlng = geocodeAddress(start);
			if (latlng != null) {
				// The start point is added before the end is geocoded, so a failed end leaves one
				// point stored here.
				routePoints.add(latlng);
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(latlng);
				latlng = geocodeAddress(end);
				if (latlng != null) {
					routePoints.add(latlng);
					MarkerOptions endMarkerOptions = new MarkerOptions();
					endMarkerOptions.position(latlng);
					markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300F));
					endMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(120F));
					googleMap.addMarker(markerOptions);

					googleMap.addMarker(endMarkerOptions);

					if (routePoints.size() >= 2) {
						LatLng origin = routePoints.get(0);
						LatLng dest = routePoints.get(1);
						String url = HttpDownloader.buildDirectionsUrl(origin,
								dest);

						LinkedBlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>(
								poolMaxSize);
						ThreadPoolExecutor mDecodeThreadPool = new ThreadPoolExecutor(
								poolCoreSize, poolMaxSize, keepAliveSeconds,
								TimeUnit.SECONDS, mDecodeWorkQueue);
						DirectionsTask downloadTask = new DirectionsTask();
						// API 11 and above run the task on the new pool; older versions use the
						// default executor of execute.
						if (Build.VERSION.SDK_INT >= 11) {
							downloadTask.executeOnExecutor(mDecodeThreadPool,
									url);
						} else {
							downloadTask.execute(url);
						}
						// shutdown lets the task already submitted finish but refuses new ones, so
						// the pool ends after the download.
						mDecodeThreadPool.shutdown();
						// The camera jumps to the start point and zooms to 11 before the route is
						// drawn.
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(origin));
						googleMap.animateCamera(CameraUpdateFactory.zoomTo(11.0f));
					}
					return -2;
				}
			}
		} catch (Exception ee) {
		}
		return -1;
	}

	/**
	 * Stores the zoom and animates to the stored centre at that level. googleMap is used directly,
	 * so the map must be ready.
	 */
	public void setScale(int i) {
		zoom = i;
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
				longitude), zoom));

	}

}
