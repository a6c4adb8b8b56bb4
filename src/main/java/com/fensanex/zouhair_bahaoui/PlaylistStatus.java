package com.fensanex.zouhair_bahaoui;

/**
 * Status of a playlist manager. Its name() is stored in SharedPreferences and sent with the
 * managers' broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	SAVED,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	ERROR_EXPANDING
}
