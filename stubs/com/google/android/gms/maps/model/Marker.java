/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.Marker. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers. The public constructor is the
 * stand-in's own, for GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.internal.MarkerHost;

/**
 * A marker on the map. It keeps its own position, title and snippet and tells its map of changes.
 */
public final class Marker {

	private final String id;
	private final MarkerHost host;
	private final LatLng position;
	private String title;
	private String snippet;
	private boolean removed = false;

	/**
	 * A marker with the options' position and title, placed on the map host.
	 */
	public Marker(String id, MarkerOptions options, MarkerHost host) {
		this.id = id;
		this.host = host;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	/**
	 * The marker's id, unique on its map ("m0", "m1", ... in the order markers were added).
	 */
	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		if (!removed) {
			host.onMarkerChanged(this);
		}
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		if (!removed) {
			host.onMarkerChanged(this);
		}
	}

	/**
	 * The marker image; null gives the default red pin.
	 */
	public void setIcon(BitmapDescriptor icon) {
		if (!removed) {
			host.onMarkerIconChanged(this, icon);
		}
	}

	/**
	 * Takes the marker, and its info window, off the map. Later calls do nothing.
	 */
	public void remove() {
		if (!removed) {
			removed = true;
			host.onMarkerRemoved(this);
		}
	}

	/**
	 * Shows the marker's info window above it, closing any other one.
	 */
	public void showInfoWindow() {
		if (!removed) {
			host.showInfoWindow(this);
		}
	}

	public boolean isInfoWindowShown() {
		return !removed && host.isInfoWindowShown(this);
	}
}
