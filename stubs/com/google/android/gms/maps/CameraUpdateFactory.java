/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.CameraUpdateFactory. The
 * real play-services-maps client needs the Google Play services app, which no machine here has,
 * so the maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera updates.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * Moves the middle of the map to latLng, keeping the zoom level.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN);
	}

	/**
	 * Moves the middle of the map to latLng at the zoom level.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/**
	 * Changes the zoom level, keeping the middle of the map.
	 */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
