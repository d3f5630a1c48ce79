/*
 * Stand-in for Google Play services maps' com.google.android.gms.maps.GoogleMap. The real
 * play-services-maps client needs the Google Play services app, which no machine here has, so the
 * maps classes the app uses are written from its callers. This map keeps its markers, lines and
 * camera position, draws them on its MapView over a plain background (there are no map tiles),
 * and tells its listeners of camera moves. Camera changes take effect at once, also for
 * animateCamera.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.internal.MarkerHost;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map shown by a MapView; MapView.getMapAsync hands it out.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	/** Camera before any move: the point 0, 0 showing most of the world. */
	private static final float START_ZOOM = 2f;

	private final MapView mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();

	private final List<Marker> markers = new ArrayList<Marker>();
	/** Image of each marker; a marker without an entry shows the default pin. */
	private final Map<Marker, BitmapDescriptor> markerIcons = new IdentityHashMap<Marker, BitmapDescriptor>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int nextMarkerId = 0;
	private int nextPolylineId = 0;

	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), START_ZOOM, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;

	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindowView;

	private OnCameraIdleListener onCameraIdleListener;
	private OnCameraMoveStartedListener onCameraMoveStartedListener;
	private OnMapLoadedCallback onMapLoadedCallback;
	private boolean loaded = false;

	private final MarkerHost markerHost = new MarkerHost() {

		@Override
		public void onMarkerChanged(Marker marker) {
			if (marker == infoWindowMarker) {
				// the window shows the title and snippet: build it again
				showInfoWindow(marker);
			} else {
				mapView.invalidate();
			}
		}

		@Override
		public void onMarkerIconChanged(Marker marker, BitmapDescriptor icon) {
			if (icon != null) {
				markerIcons.put(marker, icon);
			} else {
				markerIcons.remove(marker);
			}
			mapView.invalidate();
		}

		@Override
		public void onMarkerRemoved(Marker marker) {
			markers.remove(marker);
			markerIcons.remove(marker);
			if (marker == infoWindowMarker) {
				closeInfoWindow();
			}
			mapView.invalidate();
		}

		@Override
		public void showInfoWindow(Marker marker) {
			openInfoWindow(marker);
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker == infoWindowMarker && infoWindowView != null;
		}
	};

	GoogleMap(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Places a marker with a copy of the options' position, title and image.
	 */
	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markerHost);
		markers.add(marker);
		if (options.getIcon() != null) {
			markerIcons.put(marker, options.getIcon());
		}
		mapView.invalidate();
		return marker;
	}

	/**
	 * Draws a line with a copy of the options' points, width and colour.
	 */
	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline("pl" + nextPolylineId++, options);
		polylines.add(polyline);
		mapView.invalidate();
		return polyline;
	}

	/**
	 * Removes every marker, line and info window; the camera stays.
	 */
	public final void clear() {
		markers.clear();
		markerIcons.clear();
		polylines.clear();
		closeInfoWindow();
		mapView.invalidate();
	}

	public final void moveCamera(CameraUpdate update) {
		changeCamera(update);
	}

	/**
	 * Moves the camera like moveCamera; the move is not animated.
	 */
	public final void animateCamera(CameraUpdate update) {
		changeCamera(update);
	}

	public final CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * The projection for the current camera and view size.
	 */
	public final Projection getProjection() {
		return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight(),
				mapView.getResources().getDisplayMetrics().density);
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final void setMapType(int type) {
		this.mapType = type;
		mapView.invalidate();
	}

	/**
	 * Sets what builds the info windows; null gives the default window with title and snippet.
	 */
	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
		this.onCameraIdleListener = listener;
	}

	public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		this.onCameraMoveStartedListener = listener;
	}

	/**
	 * The callback is told once, when the map view has been laid out; at once (on the main
	 * thread) when that has already happened.
	 */
	public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		this.onMapLoadedCallback = callback;
		if (loaded) {
			postMapLoaded();
		}
	}

	// ---------------------------------------------------------------- used by MapView

	List<Marker> getMarkers() {
		return markers;
	}

	List<Polyline> getPolylines() {
		return polylines;
	}

	/**
	 * The image of marker, or null for the default pin.
	 */
	BitmapDescriptor getMarkerIcon(Marker marker) {
		return markerIcons.get(marker);
	}

	Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	View getInfoWindowView() {
		return infoWindowView;
	}

	/**
	 * Called by the map view once it has a size: the map counts as loaded from then on.
	 */
	void onViewLaidOut() {
		if (!loaded) {
			loaded = true;
			if (onMapLoadedCallback != null) {
				postMapLoaded();
			}
		}
	}

	// ---------------------------------------------------------------- internals

	private void postMapLoaded() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapLoadedCallback callback = onMapLoadedCallback;
				if (callback != null) {
					onMapLoadedCallback = null;
					callback.onMapLoaded();
				}
			}
		});
	}

	/**
	 * Applies the update; when the camera really moves, the listeners hear of the start of the
	 * move and of the camera coming to rest, on the main thread after this call returns.
	 */
	private void changeCamera(CameraUpdate update) {
		CameraPosition next = update.applyTo(cameraPosition);
		boolean moved = next.zoom != cameraPosition.zoom
				|| next.target.latitude != cameraPosition.target.latitude
				|| next.target.longitude != cameraPosition.target.longitude;
		cameraPosition = next;
		if (!moved) {
			return;
		}
		mapView.invalidate();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraMoveStartedListener != null) {
					onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
				}
				if (onCameraIdleListener != null) {
					onCameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	/**
	 * Builds the marker's info window: the adapter's whole window, else the adapter's contents in
	 * a default frame, else the default window with title and snippet. A marker with neither title
	 * nor snippet gets no default window.
	 */
	private void openInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				View contents = infoWindowAdapter.getInfoContents(marker);
				if (contents != null) {
					window = mapView.frameInfoContents(contents);
				}
			}
		}
		if (window == null && (marker.getTitle() != null || marker.getSnippet() != null)) {
			window = mapView.defaultInfoWindow(marker.getTitle(), marker.getSnippet());
		}
		infoWindowMarker = window != null ? marker : null;
		infoWindowView = window;
		mapView.infoWindowChanged();
	}

	private void closeInfoWindow() {
		if (infoWindowView != null || infoWindowMarker != null) {
			infoWindowMarker = null;
			infoWindowView = null;
			mapView.infoWindowChanged();
		}
	}

	// ---------------------------------------------------------------- listener types

	/**
	 * Builds the window shown above a marker.
	 */
	public interface InfoWindowAdapter {

		/**
		 * The whole window for marker, or null to use getInfoContents.
		 */
		View getInfoWindow(Marker marker);

		/**
		 * The contents of a default window frame for marker, or null for the default window.
		 */
		View getInfoContents(Marker marker);
	}

	/**
	 * Told when the camera has stopped moving.
	 */
	public interface OnCameraIdleListener {

		void onCameraIdle();
	}

	/**
	 * Told when the camera starts moving, with the reason.
	 */
	public interface OnCameraMoveStartedListener {

		/** The app moved the camera. */
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	/**
	 * Told once the map has finished loading.
	 */
	public interface OnMapLoadedCallback {

		void onMapLoaded();
	}
}
