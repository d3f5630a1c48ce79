/*
 * Stand-in for Google Play services location's com.google.android.gms.location.LocationServices.
 * The real play-services-location client needs the Google Play services app, which no machine
 * here has, so the location classes the app uses are written from its callers. API works with the
 * real GoogleApiClient: its client needs no Google Play services and connects at once. SettingsApi
 * checks the platform's location providers. Locations come from the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

/**
 * Entry points of the location services.
 */
public final class LocationServices {

	private static final Api.ClientKey<LocationApiClient> CLIENT_KEY = new Api.ClientKey<LocationApiClient>();

	private static final Api.AbstractClientBuilder<LocationApiClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
			new Api.AbstractClientBuilder<LocationApiClient, Api.ApiOptions.NoOptions>() {
				@Override
				public LocationApiClient buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
						OnConnectionFailedListener listener) {
					return new LocationApiClient(context, looper, callbacks);
				}
			};

	/** The location API, for GoogleApiClient.Builder.addApi. */
	public static final Api<Api.ApiOptions.NoOptions> API =
			new Api<Api.ApiOptions.NoOptions>("LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

	/** Checks location settings through a connected GoogleApiClient. */
	public static final SettingsApi SettingsApi = new LocationSettingsChecker();

	private LocationServices() {
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}

	public static SettingsClient getSettingsClient(Activity activity) {
		return new SettingsClient();
	}

	/**
	 * The API's client inside a GoogleApiClient. It needs no service to bind to, so connecting
	 * succeeds at once: the binding and then the connection are reported on the GoogleApiClient's
	 * looper, where the GoogleApiClient expects them.
	 */
	private static final class LocationApiClient implements Api.Client {

		private final Context context;
		private final Handler handler;
		private final ConnectionCallbacks connectionCallbacks;
		private volatile boolean connected = false;

		LocationApiClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks) {
			this.context = context;
			this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
			this.connectionCallbacks = connectionCallbacks;
		}

		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					connected = true;
					callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
					if (connectionCallbacks != null) {
						connectionCallbacks.onConnected(null);
					}
				}
			});
		}

		@Override
		public void disconnect() {
			connected = false;
		}

		@Override
		public void disconnect(String reason) {
			connected = false;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public boolean requiresGooglePlayServices() {
			return false;
		}

		@Override
		public boolean requiresSignIn() {
			return false;
		}

		@Override
		public boolean requiresAccount() {
			return false;
		}

		@Override
		public boolean providesSignIn() {
			return false;
		}

		@Override
		public int getMinApkVersion() {
			return 0;
		}

		@Override
		public Intent getSignInIntent() {
			return null;
		}

		@Override
		public IBinder getServiceBrokerBinder() {
			return null;
		}

		@Override
		public String getEndpointPackageName() {
			return context.getPackageName();
		}

		@Override
		public String getLastDisconnectMessage() {
			return null;
		}

		@Override
		public Set<Scope> getScopesForConnectionlessNonSignIn() {
			return Collections.emptySet();
		}

		@Override
		public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
		}

		@Override
		public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
			callbacks.onSignOutComplete();
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		}

		@Override
		public Feature[] getAvailableFeatures() {
			return new Feature[0];
		}

		@Override
		public Feature[] getRequiredFeatures() {
			return new Feature[0];
		}
	}
}
