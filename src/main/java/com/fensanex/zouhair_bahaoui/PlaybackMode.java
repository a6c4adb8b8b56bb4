package com.fensanex.zouhair_bahaoui;

/**
 * How tracks are played. The app streams; it has no other mode.
 */
public enum PlaybackMode {
	STREAM
}
