package com.fensanex.zouhair_bahaoui;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Minutes and two-digit seconds, as the "0:00" placeholder: 75000 gives "1:15".
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
