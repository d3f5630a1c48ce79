/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.MarkerOptions. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like: position, title and image. GoogleMap.addMarker copies the values,
 * so one MarkerOptions can be changed and used again.
 */
public final class MarkerOptions {

	private LatLng position;
	private String title;
	private BitmapDescriptor icon;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * The marker image; null gives the default red pin.
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
