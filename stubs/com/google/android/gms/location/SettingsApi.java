/*
 * Stand-in for Google Play services location's com.google.android.gms.location.SettingsApi. The
 * real play-services-location client needs the Google Play services app, which no machine here
 * has, so the location classes the app uses are written from its callers.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Checks whether the device's location settings suffice for some location requests.
 */
public interface SettingsApi {

	PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
			LocationSettingsRequest locationSettingsRequest);
}
