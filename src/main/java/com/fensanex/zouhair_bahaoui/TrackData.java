package com.fensanex.zouhair_bahaoui;

/**
 * The values of a Shoutcast status page (/7.html). empty() is the one "no data" value, compared by
 * identity.
 */
final class TrackData {

	private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamTitle;

	/**
	 * The arguments come in the order of the status page.
	 */
	TrackData(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static TrackData empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}

}
