/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.MapView. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers. This view owns one GoogleMap, hands it
 * out through getMapAsync, and draws the map's lines, markers and info window over a plain
 * background (there are no map tiles). Info windows are drawn, not attached as child views, so
 * touches do not reach them, as with the real map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * A view showing a map. The owner calls onCreate and onResume, then getMapAsync to receive the
 * map.
 */
public class MapView extends FrameLayout {

	private static final int BACKGROUND_COLOR = 0xFFE9E5DC;
	private static final int INFO_WINDOW_COLOR = Color.WHITE;
	/** Corner radius and inner padding of a default info window, in dp. */
	private static final float INFO_WINDOW_CORNER_DP = 4f;
	private static final float INFO_WINDOW_PADDING_DP = 8f;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<OnMapReadyCallback>();
	private final Paint linePaint;
	private final BitmapDescriptor defaultPin = BitmapDescriptorFactory.defaultMarker(0f);
	private GoogleMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		setWillNotDraw(false);
	}

	/**
	 * Creates the map. Callbacks given to getMapAsync before this receive it now.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (map != null) {
			return;
		}
		map = new GoogleMap(this);
		if (getWidth() > 0 && getHeight() > 0) {
			map.onViewLaidOut();
		}
		for (OnMapReadyCallback callback : waitingCallbacks) {
			postMapReady(callback);
		}
		waitingCallbacks.clear();
	}

	/**
	 * The map is drawn whenever the view is; resuming only redraws it.
	 */
	public void onResume() {
		invalidate();
	}

	/**
	 * Hands the map to callback on the main thread, after this call returns; before onCreate the
	 * callback waits for it.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			postMapReady(callback);
		} else {
			waitingCallbacks.add(callback);
		}
	}

	private void postMapReady(final OnMapReadyCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (map != null && w > 0 && h > 0) {
			map.onViewLaidOut();
		}
	}

	// ---------------------------------------------------------------- used by GoogleMap

	/**
	 * Redraws after the info window was opened or closed.
	 */
	void infoWindowChanged() {
		invalidate();
	}

	/**
	 * A default window frame around an adapter's contents.
	 */
	View frameInfoContents(View contents) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.setBackground(infoWindowBackground());
		int padding = dp(INFO_WINDOW_PADDING_DP);
		frame.setPadding(padding, padding, padding, padding);
		frame.addView(contents);
		return frame;
	}

	/**
	 * The default window: the title in bold over the snippet; a null or empty text is left out.
	 */
	View defaultInfoWindow(String title, String snippet) {
		LinearLayout window = new LinearLayout(getContext());
		window.setOrientation(LinearLayout.VERTICAL);
		window.setBackground(infoWindowBackground());
		int padding = dp(INFO_WINDOW_PADDING_DP);
		window.setPadding(padding, padding, padding, padding);
		if (title != null && title.length() > 0) {
			TextView titleView = new TextView(getContext());
			titleView.setText(title);
			titleView.setTextColor(Color.BLACK);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			window.addView(titleView);
		}
		if (snippet != null && snippet.length() > 0) {
			TextView snippetView = new TextView(getContext());
			snippetView.setText(snippet);
			snippetView.setTextColor(Color.DKGRAY);
			window.addView(snippetView);
		}
		return window;
	}

	private GradientDrawable infoWindowBackground() {
		GradientDrawable background = new GradientDrawable();
		background.setColor(INFO_WINDOW_COLOR);
		background.setCornerRadius(dp(INFO_WINDOW_CORNER_DP));
		return background;
	}

	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	// ---------------------------------------------------------------- drawing

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(BACKGROUND_COLOR);
		if (map == null) {
			return;
		}
		Projection projection = map.getProjection();
		for (Polyline line : map.getPolylines()) {
			List<LatLng> points = line.getPoints();
			if (points.size() < 2) {
				continue;
			}
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				Point point = projection.toScreenLocation(points.get(i));
				if (i == 0) {
					path.moveTo(point.x, point.y);
				} else {
					path.lineTo(point.x, point.y);
				}
			}
			linePaint.setColor(line.getColor());
			linePaint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, linePaint);
		}
		for (Marker marker : map.getMarkers()) {
			if (marker.getPosition() == null) {
				continue;
			}
			// the image's bottom middle marks the position
			Bitmap image = markerImage(marker);
			Point point = projection.toScreenLocation(marker.getPosition());
			canvas.drawBitmap(image, point.x - image.getWidth() / 2f, point.y - image.getHeight(), null);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (map == null) {
			return;
		}
		View window = map.getInfoWindowView();
		Marker marker = map.getInfoWindowMarker();
		if (window == null || marker == null || marker.getPosition() == null) {
			return;
		}
		if (window.isLayoutRequested() || window.getWidth() == 0) {
			window.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		}
		// the window's bottom middle sits on the top of the marker image
		Point point = map.getProjection().toScreenLocation(marker.getPosition());
		float left = point.x - window.getWidth() / 2f;
		float top = point.y - markerImage(marker).getHeight() - window.getHeight();
		int saved = canvas.save();
		canvas.translate(left, top);
		window.draw(canvas);
		canvas.restoreToCount(saved);
	}

	private Bitmap markerImage(Marker marker) {
		BitmapDescriptor icon = map.getMarkerIcon(marker);
		float density = getResources().getDisplayMetrics().density;
		return (icon != null ? icon : defaultPin).toBitmap(density);
	}
}
