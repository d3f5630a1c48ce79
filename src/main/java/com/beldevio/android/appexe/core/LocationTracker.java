/*
 * Tracks the device location through Android's LocationManager, keeping the latest coordinates,
 * altitude, speed and reverse-geocoded address, and passing each fix to LocationLogger. init must
 * run first: it stores the context, creates the action table, seeds the coordinates from the last
 * known fix and builds a single listener, a GPS one if the GPS setting is on at that moment and a
 * network one otherwise. startTracking and startTrackingByDistance register that listener with the
 * first enabled provider, refresh the cached fix and send any configured plist actions through
 * ActionMgr. stopTracking unregisters the listener, and loadActions decides which action messages
 * exist at all.
 */
package com.beldevio.android.appexe.core;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.beldevio.android.appexe.UIParts.variables.LocationLogger;
import com.beldevio.android.appexe.utils.Logger;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocationTracker {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null, but its fields stay
	 * unset until init is called on it.
	 */
	private static final LocationTracker INSTANCE = new LocationTracker();
	
	/**
	 * Set by init; isGpsEnabled and the network listener's geocoder read it, so calling them
	 * before init throws NullPointerException.
	 */
	private Context context;

	private LocationManager locationManager;
	private LocationListener gpsListener;
	private LocationListener networkListener; 
	
	/**
	 * Becomes true only after a start method has requested updates from an enabled provider, and
	 * false again in stopTracking; the start methods do not block a second start when it is
	 * already true.
	 */
	private boolean isTracking;
	private Boolean gpsEnabled = false;
	private double latitude;
	private double longitude;
	private double speed;
	private double altitude;

	/**
	 * Written only by the two start methods from the cached fix's millisecond time, never by the
	 * listeners.
	 */
	Date lastFixTime;

	private Location lastLocation;
	private String address;

	private ActionTable actionTable;
	/**
	 * Reset to 0 and then raised to 1 within the same startTrackingByDistance call, so after that
	 * method reaches the request step it reads 1.
	 */
	public static int attempts = 0;

	/**
	 * Reads the secure system setting for the GPS provider, not the runtime permission, so it can
	 * be true while location permission is denied.
	 */
	public Boolean isGpsEnabled() {
		ContentResolver contentResolver = context.getContentResolver();
		
		if (Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER)) {
			return true;
		} else {
			return false;
		}
	}

	public LocationTracker() {
		new HashMap<String, String>();
	}

	public static LocationTracker getInstance() {
		return INSTANCE;
	}

	public double getAltitude() {
		return altitude;

	}
	
	public boolean isTracking() {
		return isTracking;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Each call replaces the context, the LocationManager and the action table, so actions loaded
	 * earlier through loadActions are lost and have to be loaded again.
	 */
	public void init(Context context) {

		this.context = context;
		
		// Must exist before loadActions or any start/stop method, all of which dereference it
		// without a null check.
		actionTable = new ActionTable();
		
		isTracking = false;
		
		String context_service;
		context_service = Context.LOCATION_SERVICE;
		locationManager = (LocationManager) context.getSystemService(context_service);
		
		// Request location permissions.
		AppExeMain.getInstance().ensurePermissions(2);

		// Without either location permission nothing more is set up.
		if (androidx.core.content.ContextCompat.checkSelfPermission(AppExeMain.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != 0
				&& androidx.core.content.ContextCompat.checkSelfPermission(AppExeMain.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
			return;
		}

		// If the last location is not null we Log it.
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// GPS's cached fix is preferred; the network provider's cached fix is used only when GPS
		// has none.
		if (lastKnownLocation == null){
			lastKnownLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (lastKnownLocation!=null){
			Logger.debug("LocationDebug", "Location manager location is not null");
			Logger.debug("LocationDebug", "Location manager location lat : "+lastKnownLocation.getLatitude());
			Logger.debug("LocationDebug", "Location manager location long : "+lastKnownLocation.getLongitude());
			latitude = lastKnownLocation.getLatitude();
			longitude = lastKnownLocation.getLongitude();
			lastKnownLocation.getSpeed();
			// The seed fix is logged with an empty address because no geocoding is done at this
			// point; speed is kept only in the log and not in the speed field.
			LocationLogger.getInstance().recordLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), lastKnownLocation.getSpeed(), new Date(lastKnownLocation.getTime()), lastKnownLocation.getAltitude(), "");
		}
		else{
			Logger.debug("LocationDebug", "Location manager location is null");
		}


		// The listener type is fixed here: if the GPS setting changes later, the same listener
		// keeps being used until init runs again, and start methods may attach it to whichever
		// provider is enabled.
		gpsEnabled = isGpsEnabled();

		if (gpsEnabled) {

			// Each fix overwrites the shared coordinate fields, reverse-geocodes when AppMgr
			// reports a connection, and logs the fix with the current address.
			gpsListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					speed = location.getSpeed();
					altitude = location.getAltitude();
					// This listener geocodes with AppMgr's context and locale, while the network
					// listener uses the tracker's own context and the default locale.
					if (AppMgr.getInstance().refreshConnection()) {
						Geocoder geocoder = new Geocoder(AppMgr.getInstance().getContext(),AppMgr.getInstance().getLocale());
						List<Address> listAddresses = null;
						try {
							listAddresses = geocoder.getFromLocation(latitude,longitude, 1);
						} catch (IOException e) {
							Logger.e(e);
						}
						// If getFromLocation threw IOException, listAddresses is still null and
						// size() throws NullPointerException, which this catch logs; an empty
						// result leaves the previous address in place.
						try {
							if (listAddresses.size() > 0) {
								// Joins the first address line and the sub-admin area with a
								// comma, for example "line,area"; a missing sub-admin area appears
								// as the text null.
								address=(listAddresses.get(0).getAddressLine(0)+","+listAddresses.get(0).getSubAdminArea());

							}
						} catch (IndexOutOfBoundsException|NullPointerException e) {
							Logger.e(e);
						}
					} else {
					
						// Offline fixes still get logged, but with this fixed text in place of a
						// geocoded address.
						address=" Not Available, Not Connected to internet ";
					}
					LocationLogger.getInstance().recordLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), new Date(location.getTime()), location.getAltitude(), address);

				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};
		}
		else {

			// Same flow as the GPS listener, but all lookup failures, including IOException, are
			// caught in a single try block.
			networkListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					speed = location.getSpeed();
					altitude = location.getAltitude();

					if (AppMgr.getInstance().refreshConnection()) {
						try {
							Geocoder geocoder = new Geocoder(context,Locale.getDefault());

							List<Address> listAddresses = geocoder.getFromLocation(latitude,
									longitude, 1);
							if (listAddresses.size() > 0) {

								address=(listAddresses.get(0).getAddressLine(0)+","+listAddresses.get(0).getSubAdminArea());
							}
						} catch (IndexOutOfBoundsException|NullPointerException|IOException e) {
							Logger.e(e);
						}

					} else {
					
						address="Not Available, Not connected to internet.";
					}
					LocationLogger.getInstance().recordLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), new Date(location.getTime()), location.getAltitude(), address);


				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};
		}

	}

	/**
	 * A null dictionary is ignored, which keeps every action that was loaded before.
	 */
	public void loadActions(com.dd.plist.NSDictionary props) {
		if (props != null) {
			this.actionTable.loadFrom(props);
		}

	}

	// The time and distance based location API is used.
	public int startTracking() {
		
		// Sent when already tracking, and sent again after a successful start.
		if (isTracking && actionTable.hasAction("alreadyStarted"))
		{
			ActionMgr.getInstance().sendActionMessage(actionTable.getAction("alreadyStarted"), 1);
			
		}
		
		// An empty Criteria only asks getBestProvider whether any provider exists, because
		// enabled-only is false; the actual choice is the explicit GPS-then-network check below.
		Criteria criteria = new Criteria();
		
		
		if (locationManager != null) {
			// Both listeners are null when init returned early for lack of permission, and then
			// this method returns -1 without sending any action.
			if(gpsListener!=null || networkListener!=null) {
				if (locationManager.getBestProvider(criteria, false) != null) {
				
					// Minimum time 1 ms and minimum distance 1 m; since init builds only one
					// listener, the ternary picks whichever one it made, even if its type does not
					// match the provider.
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// Try to force as fast as possible.
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, gpsListener != null ? gpsListener : networkListener);

					}
					else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						// Try to force as fast as possible.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, networkListener != null ? networkListener : gpsListener);
					}
					else {
						return -1;
					}
					
					// Set only after updates were requested from an enabled provider.
					isTracking = true;
					
					if (actionTable.hasAction("alreadyStarted"))
					{
						ActionMgr.getInstance().sendActionMessage(actionTable.getAction("alreadyStarted"), 1);
					}

					
					// Update the last location ( To check for last lat/log)
					lastLocation = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					// Same GPS-then-network fallback as in init, and it overwrites the coordinates
					// that the listener may already have set.
					if (lastLocation == null){
						lastLocation = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					if (lastLocation != null) {
						
						latitude = lastLocation.getLatitude();
						longitude = lastLocation.getLongitude();
						altitude = lastLocation.getAltitude();
						String simpleFormat="yyyy-MM-dd HH:mm:ssZ";
						SimpleDateFormat formatter = new SimpleDateFormat(simpleFormat);
						lastFixTime=new Date(lastLocation.getTime());
						lastLocation.getSpeed();
						if (AppMgr.getInstance().refreshConnection())
						{
							try {
								Geocoder geocoder = new Geocoder(
										AppMgr.getInstance().getContext(), Locale.getDefault());
								List<Address> listAddresses = geocoder
										.getFromLocation(lastLocation.getLatitude(),
												lastLocation.getLongitude(), 1);

								if (listAddresses.size() > 0)
								{
									address=(listAddresses.get(0).getAddressLine(0)+","+listAddresses.get(0).getSubAdminArea());

								}
								else
								{
									// Unlike the listeners, an empty geocoder result here sets an
									// explicit placeholder rather than keeping the previous
									// address.
									address="Address: Not Available";
								}
							} catch (IndexOutOfBoundsException|NullPointerException|IOException e) {
								Logger.e(e);
							}

						}
						else
						{
	
							address="Not Available, Not connected to internet.";
						}						
					}
					
					// Sent on every successful start, whether or not a cached fix was found.
					if (actionTable.hasAction("ChangeLocation"))
					{
											
						ActionMgr.getInstance().sendActionMessage(actionTable.getAction("ChangeLocation"), 1);					
					}

					// Return codes: 1 when updates were requested, -1 in every other case.
					return 1;
				} else {
					if (actionTable.hasAction("notStarted"))
					{
						ActionMgr.getInstance().sendActionMessage(actionTable.getAction("notStarted"), 1);
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Returns 1 on success, -1 when no provider is enabled or a request throws, and -2 when init
	 * built only the network listener or none at all.
	 */
	public int startTrackingByDistance(float distance) {

		attempts=0;
		if (isTracking && actionTable.hasAction("alreadyStarted")) {
			ActionMgr.getInstance().sendActionMessage(actionTable.getAction("alreadyStarted"), 1);
		}


		Criteria criteria = new Criteria();
		// These criteria only decide whether getBestProvider returns a provider; the
		// GPS-then-network order below still picks the one used.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Because this check comes first, the network provider can only be reached with
		// gpsListener, since networkListener is null whenever gpsListener is set.
		if (gpsListener == null) {
			return -2;
		}
		else {
			if (locationManager != null) {
				attempts=attempts+1;
				try {

					if(gpsListener != null || networkListener != null) {

						if (locationManager.getBestProvider(criteria, false) != null) {

							// Updates come at most once per 1000 ms and only after the device has
							// moved the given distance in metres; a distance of 0 gives purely
							// time-based updates.
							if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								// Try to force as fast as possible.
								locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long)1000, distance, gpsListener);
								
							}
							else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								// Try to force as fast as possible.
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long)1000, distance, networkListener != null ? networkListener : gpsListener);

							}
							else {
								return -1;
							}
							
							// The cached fix below refreshes latitude, longitude, altitude and
							// lastFixTime, but the address is left unchanged, unlike in
							// startTracking.
							isTracking = true;

							if (actionTable.hasAction("alreadyStarted")) {
								ActionMgr.getInstance().sendActionMessage(actionTable.getAction("alreadyStarted"), 1);
							}

							lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (lastLocation == null){
								lastLocation = locationManager
										.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							}
							if (lastLocation != null) {

								latitude = lastLocation.getLatitude();
								longitude = lastLocation.getLongitude();
								altitude = lastLocation.getAltitude();
								String simpleFormat = "yyyy-MM-dd HH:mm:ssZ";
								SimpleDateFormat formatter = new SimpleDateFormat(simpleFormat);
								lastFixTime = new Date(lastLocation.getTime());
								lastLocation.getSpeed();
							
							}


							if (actionTable.hasAction("ChangeLocation")) {
								
								ActionMgr.getInstance().sendActionMessage(actionTable.getAction("ChangeLocation"), 1);
							}

							return 1;
						} else {
							if (actionTable.hasAction("notStarted")) {
								ActionMgr.getInstance().sendActionMessage(actionTable.getAction("notStarted"), 1);
							}
						}
					}
				} catch(Exception ex) {
					// Any exception, for example a SecurityException from a request, shows a toast
					// and returns -1.
					Toast.makeText(AppExeMain.getInstance(), "Your location is not available, please try again.", Toast.LENGTH_SHORT).show();
					return -1;
				}

			}
			else {

				locationManager.requestLocationUpdates(
						locationManager.getBestProvider(criteria, false), 400, 1, gpsListener);

				return 1;
			}
		}

		return -1;
	}


	// Stop location tracking.
	public int stopTracking() {
		
		// Both branches send notStarted when it is configured, so that message does not show
		// whether a stop actually happened; only the return value (1 or -1) does.
		if (this.isTracking)
		{
			if (gpsListener != null || networkListener != null) {
				// Only one listener is ever created by init, so removing the non-null one
				// unregisters whatever a start method registered.
				locationManager.removeUpdates(gpsListener != null ? gpsListener : networkListener);
			}
									
			isTracking = false;
			
			if (actionTable.hasAction("notStarted"))
			{
				
				ActionMgr.getInstance().sendActionMessage(actionTable.getAction("notStarted"), 1);
			}

			return 1;

		}
		else
		{
			if (actionTable.hasAction("notStarted"))
			{
				
				ActionMgr.getInstance().sendActionMessage(actionTable.getAction("notStarted"), 1);
			}
			
			return -1;

		}
		

	}
	
	/**
	 * Holds one plist array per known action name, or null when the loaded dictionary has no such
	 * key.
	 */
	private class ActionTable {
		private com.dd.plist.NSArray notStartedAction;
		private com.dd.plist.NSArray alreadyStartedAction;
		private com.dd.plist.NSArray startSignificantAction;
		private com.dd.plist.NSArray stopSignificantAction;
		private com.dd.plist.NSArray detectChangeAction;
		private com.dd.plist.NSArray changeLocationAction;

		/**
		 * Names match case-insensitively; an unknown name returns null, which is why callers check
		 * hasAction first.
		 */
		public com.dd.plist.NSArray getAction(String action) {
			if (action.equalsIgnoreCase("notStarted"))
				return this.notStartedAction;

			if (action.equalsIgnoreCase("alreadyStarted"))
				return this.alreadyStartedAction;

			if (action.equalsIgnoreCase("stopSignificantLocation"))
				return this.stopSignificantAction;

			if (action.equalsIgnoreCase("startSignificantLocation"))
				return this.startSignificantAction;

			if (action.equalsIgnoreCase("detectChangeSignificantLocation"))
				return this.detectChangeAction;

			if (action.equalsIgnoreCase("ChangeLocation"))
				return this.changeLocationAction;

			return null;
		}

		/**
		 * Reports whether the matching slot was loaded; unknown names give false, so a misspelled
		 * name silently sends nothing.
		 */
		public boolean hasAction(String action) {
			if (action.equalsIgnoreCase("notStarted"))
				return (this.notStartedAction == null) ? false : true;

			if (action.equalsIgnoreCase("alreadyStarted"))
				return (this.alreadyStartedAction == null) ? false : true;

			if (action.equalsIgnoreCase("stopSignificantLocation"))
				return (this.stopSignificantAction == null) ? false : true;

			if (action.equalsIgnoreCase("startSignificantLocation"))
				return (this.startSignificantAction == null) ? false : true;

			if (action.equalsIgnoreCase("detectChangeSignificantLocation"))
				return (this.detectChangeAction == null) ? false : true;

			if (action.equalsIgnoreCase("ChangeLocation"))
				return (this.changeLocationAction == null) ? false : true;

			return false;
		}

		/**
		 * Keys match case-insensitively, and a later duplicate key overwrites an earlier one. A
		 * value that is not a NSArray makes the cast throw ClassCastException.
		 */
		public void loadFrom(com.dd.plist.NSDictionary node) {
			for (String key : node.allKeys()) {
				if (key.equalsIgnoreCase("notStarted")) {
					this.notStartedAction = ((com.dd.plist.NSArray) node.objectForKey(key));
					continue;
				}

				if (key.equalsIgnoreCase("alreadyStarted")) {
					this.alreadyStartedAction = ((com.dd.plist.NSArray) node.objectForKey(key));
					continue;
				}

				if (key.equalsIgnoreCase("stopSignificantLocation")) {
					this.stopSignificantAction = ((com.dd.plist.NSArray) node.objectForKey(key));
					continue;
				}

				if (key.equalsIgnoreCase("startSignificantLocation")) {
					this.startSignificantAction = ((com.dd.plist.NSArray) node.objectForKey(key));
					continue;
				}

				if (key.equalsIgnoreCase("detectChangeSignificantLocation")) {
					this.detectChangeAction = ((com.dd.plist.NSArray) node.objectForKey(key));
					continue;
				}

				// The missing continue has no effect here because this is the last check in the
				// loop body.
				if (key.equalsIgnoreCase("ChangeLocation"))
					this.changeLocationAction = ((com.dd.plist.NSArray) node.objectForKey(key));
			}
		}

	}

}
