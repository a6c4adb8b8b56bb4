package com.fensanex.zouhair_bahaoui;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track info fetches (AssetTrackInfoTask, UriTrackInfoTask, TrackLoading),
 * so the activity can hold and cancel whichever one runs.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Receives the tags read, or null when nothing could be read. Called on the main thread.
	 */
	public interface Listener {
		void onTrackInfo(AudioItem info);
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set; null when
	 * the source holds none of them.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null) {
			return null;
		}
		AudioItem info = new AudioItem(title, null, null, null);
		info.artist = artist;
		info.album = album;
		info.year = year;
		return info;
	}

}
