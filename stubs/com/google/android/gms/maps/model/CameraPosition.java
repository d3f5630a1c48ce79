/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.CameraPosition. The
 * real play-services-maps client needs the Google Play services app, which no machine here has, so
 * the maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map camera looks: the point in the middle of the map and the zoom level.
 */
public final class CameraPosition {

	/** The point shown in the middle of the map. */
	public final LatLng target;
	/** Zoom level; at level z the whole world is 256 * 2^z dp wide. */
	public final float zoom;
	/** Tilt from straight down, in degrees. */
	public final float tilt;
	/** Direction the top of the map faces, in degrees clockwise from north. */
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
