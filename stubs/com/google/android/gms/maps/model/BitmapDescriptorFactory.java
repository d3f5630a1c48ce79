/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.BitmapDescriptorFactory.
 * The real play-services-maps client needs the Google Play services app, which no machine here
 * has, so the maps classes the app uses are written from its callers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * The default pin in the given colour hue (0 to 360 degrees; 0 is red, 120 green, 240 blue).
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(((hue % 360f) + 360f) % 360f);
	}

	/**
	 * The given bitmap as it is.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
