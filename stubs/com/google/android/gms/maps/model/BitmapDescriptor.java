/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.model.BitmapDescriptor. The
 * real play-services-maps client needs the Google Play services app, which no machine here has, so
 * the maps classes the app uses are written from its callers. toBitmap is the stand-in's own, for
 * its map view to draw the image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The image of a marker: a given bitmap, or the default pin in a colour hue.
 */
public final class BitmapDescriptor {

	/** Size of the default pin, in dp. */
	private static final float PIN_WIDTH_DP = 26f;
	private static final float PIN_HEIGHT_DP = 40f;

	private final Bitmap bitmap;
	private final float hue;
	private Bitmap pin;
	private float pinDensity;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.hue = 0f;
	}

	BitmapDescriptor(float hue) {
		this.bitmap = null;
		this.hue = hue;
	}

	/**
	 * The image to draw; the default pin is drawn once for the given screen density.
	 */
	public Bitmap toBitmap(float density) {
		if (bitmap != null) {
			return bitmap;
		}
		if (pin == null || pinDensity != density) {
			pin = drawPin(density);
			pinDensity = density;
		}
		return pin;
	}

	/**
	 * A round-headed pin in the hue, pointing down to the bottom middle of the bitmap.
	 */
	private Bitmap drawPin(float density) {
		int width = Math.max(1, Math.round(PIN_WIDTH_DP * density));
		int height = Math.max(1, Math.round(PIN_HEIGHT_DP * density));
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.HSVToColor(new float[] { hue, 0.85f, 0.9f }));
		float radius = width / 2f;
		Path body = new Path();
		body.moveTo(width / 2f, height);
		body.lineTo(width * 0.12f, radius * 1.4f);
		body.lineTo(width * 0.88f, radius * 1.4f);
		body.close();
		canvas.drawPath(body, fill);
		canvas.drawCircle(radius, radius, radius, fill);
		Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
		dot.setColor(0x66000000);
		canvas.drawCircle(radius, radius, radius / 3f, dot);
		return image;
	}
}
