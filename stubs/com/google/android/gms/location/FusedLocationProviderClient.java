/*
 * Stand-in for Google Play services location's
 * com.google.android.gms.location.FusedLocationProviderClient. The real play-services-location
 * client needs the Google Play services app, which no machine here has, so the location classes
 * the app uses are written from its callers. This client takes its locations from the platform's
 * android.location.LocationManager: high-accuracy requests listen to the GPS and network
 * providers, all others to the network provider, each only when it is enabled.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests and stops location updates.
 */
public class FusedLocationProviderClient {

	private final LocationManager locationManager;
	/** The platform listener serving each callback. */
	private final Map<LocationCallback, LocationListener> listeners = new IdentityHashMap<LocationCallback, LocationListener>();

	FusedLocationProviderClient(Context context) {
		this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Delivers each new location to callback on looper's thread (the calling thread's when
	 * looper is null, else the main thread), at most once per fastest interval of the request. A
	 * callback already registered is moved to the new request. The task fails with a
	 * SecurityException when the app lacks the location permission.
	 */
	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		if (looper == null) {
			looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		}
		removeListener(callback);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			for (String provider : providersFor(request)) {
				locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, looper);
			}
		} catch (SecurityException e) {
			locationManager.removeUpdates(listener);
			return Tasks.forException(e);
		}
		listeners.put(callback, listener);
		return Tasks.forResult(null);
	}

	/**
	 * Stops the updates to callback; a callback not registered is ignored.
	 */
	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		removeListener(callback);
		return Tasks.forResult(null);
	}

	private void removeListener(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * The enabled providers that serve the request's priority.
	 */
	private List<String> providersFor(LocationRequest request) {
		List<String> wanted = new ArrayList<String>();
		if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			wanted.add(LocationManager.GPS_PROVIDER);
		}
		wanted.add(LocationManager.NETWORK_PROVIDER);
		List<String> enabled = new ArrayList<String>();
		List<String> existing = locationManager.getAllProviders();
		for (String provider : wanted) {
			if (existing.contains(provider) && locationManager.isProviderEnabled(provider)) {
				enabled.add(provider);
			}
		}
		return enabled;
	}
}
