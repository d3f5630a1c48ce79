/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.Polyline. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers. The public constructor is the
 * stand-in's own, for GoogleMap.addPolyline.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line drawn on the map.
 */
public final class Polyline {

	private final String id;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	/**
	 * A line with a copy of the options' points, width and colour.
	 */
	public Polyline(String id, PolylineOptions options) {
		this.id = id;
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
		this.width = options.getWidth();
		this.color = options.getColor();
	}

	public String getId() {
		return id;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
