package com.beldevio.android.appexe.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Network state checks.
 */
public final class ConnectivityUtils {

	private static final String TAG = "ConnectivityUtils";

	private ConnectivityUtils() {
	}

	/**
	 * True when the device has an active network that is connected. A missing connectivity
	 * service counts as no connection.
	 */
	public static boolean isConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Logs the network state and, when there is no connection, shows a short toast saying so. The
	 * toast is posted to the main thread, so this may be called from any thread.
	 */
	public static void checkConnection(final Context context) {
		final boolean connected = isConnected(context);
		Logger.debug(TAG, "network connected: " + connected);
		if (connected || context == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "No network connection", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
