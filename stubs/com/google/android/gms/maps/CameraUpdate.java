/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.CameraUpdate. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A change of the camera, made by CameraUpdateFactory and applied by GoogleMap.moveCamera or
 * animateCamera: a new target, a new zoom level, or both.
 */
public final class CameraUpdate {

	/** Zoom levels the map can show. */
	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	/** New target, or null to keep the current one. */
	private final LatLng target;
	/** New zoom level, or NaN to keep the current one. */
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * The camera position after this update is applied to current.
	 */
	CameraPosition applyTo(CameraPosition current) {
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = Float.isNaN(zoom) ? current.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		return new CameraPosition(newTarget, newZoom, current.tilt, current.bearing);
	}
}
