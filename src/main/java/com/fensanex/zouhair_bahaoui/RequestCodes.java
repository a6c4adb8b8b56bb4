package com.fensanex.zouhair_bahaoui;

/**
 * Request codes for PendingIntents, a new one per call.
 */
public final class RequestCodes {

	private static int last = 0;

	private RequestCodes() {
	}

	public static synchronized int next() {
		return ++last;
	}
}
