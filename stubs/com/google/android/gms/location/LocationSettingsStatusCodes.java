/*
 * Stand-in for Google Play services location's
 * com.google.android.gms.location.LocationSettingsStatusCodes. The real play-services-location
 * client needs the Google Play services app, which no machine here has, so the location classes
 * the app uses are written from its callers. The codes the app reads (SUCCESS,
 * RESOLUTION_REQUIRED) come from the real CommonStatusCodes.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Status codes of a location settings check.
 */
public final class LocationSettingsStatusCodes extends CommonStatusCodes {

	private LocationSettingsStatusCodes() {
	}
}
