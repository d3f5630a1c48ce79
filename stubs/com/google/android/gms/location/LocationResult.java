/*
 * Stand-in for Google Play services location's com.google.android.gms.location.LocationResult.
 * The real play-services-location client needs the Google Play services app, which no machine
 * here has, so the location classes the app uses are written from its callers.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The locations delivered in one update, oldest first.
 */
public final class LocationResult {

	private final List<Location> locations;

	LocationResult(List<Location> locations) {
		this.locations = Collections.unmodifiableList(new ArrayList<Location>(locations));
	}

	/**
	 * The newest location of the update, or null when it holds none.
	 */
	public Location getLastLocation() {
		return locations.isEmpty() ? null : locations.get(locations.size() - 1);
	}
}
