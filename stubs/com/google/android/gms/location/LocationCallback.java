/*
 * Stand-in for Google Play services location's com.google.android.gms.location.LocationCallback.
 * The real play-services-location client needs the Google Play services app, which no machine
 * here has, so the location classes the app uses are written from its callers.
 */
package com.google.android.gms.location;

/**
 * Receives location updates from FusedLocationProviderClient.requestLocationUpdates.
 */
public class LocationCallback {

	public LocationCallback() {
	}

	/**
	 * Called with each new update; does nothing unless overridden.
	 */
	public void onLocationResult(LocationResult result) {
	}
}
