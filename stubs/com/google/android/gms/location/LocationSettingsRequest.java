/*
 * Stand-in for Google Play services location's
 * com.google.android.gms.location.LocationSettingsRequest. The real play-services-location client
 * needs the Google Play services app, which no machine here has, so the location classes the app
 * uses are written from its callers.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The location requests whose settings SettingsApi.checkLocationSettings checks.
 */
public final class LocationSettingsRequest {

	private final List<LocationRequest> requests;

	private LocationSettingsRequest(List<LocationRequest> requests) {
		this.requests = Collections.unmodifiableList(new ArrayList<LocationRequest>(requests));
	}

	List<LocationRequest> getRequests() {
		return requests;
	}

	/**
	 * Collects the location requests to check.
	 */
	public static final class Builder {

		private final List<LocationRequest> requests = new ArrayList<LocationRequest>();
		private boolean alwaysShow = false;

		public Builder() {
		}

		public Builder addLocationRequest(LocationRequest request) {
			if (request != null) {
				requests.add(request);
			}
			return this;
		}

		/**
		 * Whether the user is always asked to change the settings when they do not suffice.
		 * They always are here: a failed check always offers the location settings screen.
		 */
		public Builder setAlwaysShow(boolean show) {
			this.alwaysShow = show;
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest(requests);
		}
	}
}
