/*
 * Part of the stand-in for Google Play services maps (the real play-services-maps client needs
 * the Google Play services app, which no machine here has): what a map does for the markers on
 * it. The real library has no such interface; a Marker of the stand-in reports to its map through
 * it.
 */
package com.google.android.gms.maps.internal;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

/**
 * The map side of a marker.
 */
public interface MarkerHost {

	/** The marker's title, snippet or position changed. */
	void onMarkerChanged(Marker marker);

	/** The marker's image changed. */
	void onMarkerIconChanged(Marker marker, BitmapDescriptor icon);

	/** The marker was taken off the map. */
	void onMarkerRemoved(Marker marker);

	/** Shows the marker's info window, closing any other one. */
	void showInfoWindow(Marker marker);

	/** Whether the marker's info window is shown. */
	boolean isInfoWindowShown(Marker marker);
}
