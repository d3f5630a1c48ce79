/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.PolylineOptions. The
 * real play-services-maps client needs the Google Play services app, which no machine here has, so
 * the maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new line on the map looks like: its points, width and colour.
 */
public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	/** Width in screen pixels. */
	private float width = 10f;
	private int color = Color.BLACK;

	public PolylineOptions() {
	}

	/**
	 * Adds the points, in order, to the end of the line.
	 */
	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	/**
	 * Line width in screen pixels.
	 */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/**
	 * Line colour as ARGB.
	 */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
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
