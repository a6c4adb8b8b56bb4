/*
 * Reads the station id from an integer resource and uses it as the index of its name.
 */
package com.fensanex.zouhair_bahaoui;

import android.content.Context;

/**
 * The station this app plays, from its resources.
 */
public final class AppInfo {

	private AppInfo() {
	}

	public static int getStationId(Context context) {
		return context.getResources().getInteger(R.integer.station_id);
	}

	public static String getStationName(Context context, int stationId) {
		// An id outside the names array throws ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.station_names)[stationId];
	}
}
