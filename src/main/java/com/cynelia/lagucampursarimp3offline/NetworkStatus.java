/*
 * Both checks read the active network from the ConnectivityManager that init stores, so they
 * reflect the connection at the moment of the call. No active network reads as offline and not on
 * Wi-Fi.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, and whether it goes over Wi-Fi. init must
 * be called first; AudioCacheService does so when it is created.
 */
public final class NetworkStatus {
	private static ConnectivityManager s_connectivityManager;

	private NetworkStatus() {
	}

	public static void init(Context context) {
		// The application context is used, so the static field never holds on to an activity.
		s_connectivityManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isOnline() {
		NetworkInfo info = s_connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = s_connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
