package com.fensanex.zouhair_bahaoui;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
public final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * A tablet's smallest side is at least 600dp.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen width in pixels, in the current orientation.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
