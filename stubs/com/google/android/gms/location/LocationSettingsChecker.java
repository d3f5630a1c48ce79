/*
 * Part of the stand-in for Google Play services location (the real play-services-location client
 * needs the Google Play services app, which no machine here has): the SettingsApi behind
 * LocationServices.SettingsApi. It looks at the platform's location providers.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * A high-accuracy request needs the GPS provider enabled; any other request needs the network or
 * the GPS provider. When a request is not served, the result is RESOLUTION_REQUIRED with a
 * resolution that opens the system's location settings screen.
 */
final class LocationSettingsChecker implements SettingsApi {

	@Override
	public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
			LocationSettingsRequest locationSettingsRequest) {
		Context context = client.getContext();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean satisfied = true;
		for (LocationRequest request : locationSettingsRequest.getRequests()) {
			boolean served = isEnabled(locationManager, LocationManager.GPS_PROVIDER)
					|| (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY
							&& isEnabled(locationManager, LocationManager.NETWORK_PROVIDER));
			satisfied = satisfied && served;
		}
		Status status;
		if (satisfied) {
			status = new Status(LocationSettingsStatusCodes.SUCCESS);
		} else {
			Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			PendingIntent resolution = PendingIntent.getActivity(context, 0, settings,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
					"Location settings are not satisfied", resolution);
		}
		return PendingResults.immediatePendingResult(new LocationSettingsResult(status), client);
	}

	private static boolean isEnabled(LocationManager locationManager, String provider) {
		return locationManager != null && locationManager.getAllProviders().contains(provider)
				&& locationManager.isProviderEnabled(provider);
	}
}
