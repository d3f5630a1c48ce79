/*
 * Stand-in for Google Play services location's com.google.android.gms.location.SettingsClient.
 * The real play-services-location client needs the Google Play services app, which no machine
 * here has, so the location classes the app uses are written from its callers. The app only
 * obtains this client and calls nothing on it.
 */
package com.google.android.gms.location;

/**
 * Client for checking the device's location settings.
 */
public class SettingsClient {

	SettingsClient() {
	}
}
