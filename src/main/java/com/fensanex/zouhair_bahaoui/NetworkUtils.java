package com.fensanex.zouhair_bahaoui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Callers give no Context: AudioCacheService sets the application context when it is created.
 */
public final class NetworkUtils {

	static Context context;

	public static boolean isConnected() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Cached files count only while connected.
	 */
	public static boolean canAutoCache() {
		return isConnected();
	}

	/**
	 * Queued downloads start on their own only on a network that is not metered.
	 */
	public static boolean canAutoQueue() {
		return isConnected() && !getConnectivityManager().isActiveNetworkMetered();
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
