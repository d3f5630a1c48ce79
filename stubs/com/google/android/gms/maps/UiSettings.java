/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.UiSettings. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers. The settings are kept; the stand-in's
 * map view draws no zoom buttons or compass.
 */
package com.google.android.gms.maps;

/**
 * The map's on-screen controls.
 */
public final class UiSettings {

	private boolean zoomControlsEnabled = false;
	private boolean compassEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		this.zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		this.compassEnabled = enabled;
	}
}
