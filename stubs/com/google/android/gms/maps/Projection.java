/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.Projection. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Turns points on the earth into pixel positions on the map view, for one camera position and
 * view size. The map uses the Web Mercator projection: at zoom level z the world is 256 * 2^z dp
 * wide, and the camera target is in the middle of the view.
 */
public final class Projection {

	/** Width of the world at zoom level 0, in dp. */
	private static final double WORLD_SIZE_DP = 256.0;
	/** Sine of the largest latitude the projection shows (about 85 degrees). */
	private static final double MAX_SIN_LATITUDE = 0.9999;

	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final float density;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.density = density;
	}

	/**
	 * The pixel position of location on the map view, from its top left corner. A point across
	 * the 180th meridian is placed on the side nearer the middle.
	 */
	public Point toScreenLocation(LatLng location) {
		double worldSize = WORLD_SIZE_DP * density * Math.pow(2.0, camera.zoom);
		double dx = worldX(location, worldSize) - worldX(camera.target, worldSize);
		if (dx > worldSize / 2) {
			dx -= worldSize;
		} else if (dx < -worldSize / 2) {
			dx += worldSize;
		}
		double dy = worldY(location, worldSize) - worldY(camera.target, worldSize);
		return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
	}

	private static double worldX(LatLng point, double worldSize) {
		return (point.longitude + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(LatLng point, double worldSize) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		sin = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
