package com.fensanex.zouhair_bahaoui;

import android.content.Context;

/**
 * The user's playback settings. The app has one playback mode, so there is nothing to store.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.STREAM;
	}
}
