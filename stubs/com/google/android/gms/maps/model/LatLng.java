/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.LatLng. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps.model;

/**
 * A point on the earth, in degrees.
 */
public final class LatLng {

	/** Latitude, from -90 to 90. */
	public final double latitude;
	/** Longitude, from -180 (included) to 180 (excluded). */
	public final double longitude;

	/**
	 * The latitude is limited to -90..90; the longitude is wrapped into -180..180.
	 */
	public LatLng(double latitude, double longitude) {
		if (-180.0 <= longitude && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
	}
}
