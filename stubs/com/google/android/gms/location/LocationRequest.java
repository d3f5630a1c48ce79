/*
 * Stand-in for Google Play services location's com.google.android.gms.location.LocationRequest.
 * The real play-services-location client needs the Google Play services app, which no machine
 * here has, so the location classes the app uses are written from its callers.
 */
package com.google.android.gms.location;

/**
 * How often and how precisely location updates are wanted.
 */
public class LocationRequest {

	/** The most precise location available, from GPS when it is on. */
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	/** Block-level precision, from the network. */
	static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	/** Wanted time between updates, in milliseconds. */
	private long interval = 60L * 60L * 1000L;
	/** Shortest time between updates, in milliseconds. */
	private long fastestInterval = interval / 6;
	private boolean fastestIntervalSet = false;

	public LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * The wanted time between updates, in milliseconds. A shortest time not set yet follows as a
	 * sixth of it.
	 */
	public LocationRequest setInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("interval must not be negative: " + millis);
		}
		if (!fastestIntervalSet) {
			fastestInterval = millis / 6;
		}
		this.interval = millis;
		return this;
	}

	/**
	 * The shortest time between updates, in milliseconds.
	 */
	public LocationRequest setFastestInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("fastest interval must not be negative: " + millis);
		}
		this.fastestInterval = millis;
		this.fastestIntervalSet = true;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	int getPriority() {
		return priority;
	}

	long getFastestInterval() {
		return Math.min(fastestInterval, interval);
	}
}
