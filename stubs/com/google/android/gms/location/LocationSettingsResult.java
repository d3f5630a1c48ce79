/*
 * Stand-in for Google Play services location's
 * com.google.android.gms.location.LocationSettingsResult. The real play-services-location client
 * needs the Google Play services app, which no machine here has, so the location classes the app
 * uses are written from its callers.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The outcome of SettingsApi.checkLocationSettings.
 */
public final class LocationSettingsResult implements Result {

	private final Status status;

	LocationSettingsResult(Status status) {
		this.status = status;
	}

	/**
	 * SUCCESS when the settings suffice; RESOLUTION_REQUIRED, with a resolution that opens the
	 * location settings screen, when they do not.
	 */
	@Override
	public Status getStatus() {
		return status;
	}
}
