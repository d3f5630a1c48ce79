/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.OnMapReadyCallback. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps;

/**
 * Receives the map of a MapView once it is ready.
 */
public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
