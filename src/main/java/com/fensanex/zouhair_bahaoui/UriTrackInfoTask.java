package com.fensanex.zouhair_bahaoui;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its uri off the main thread.
 */
final class UriTrackInfoTask extends TrackInfoTask<String, AudioItem> {

	private final TrackInfoTask.Listener listener;

	UriTrackInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The variant with headers is the one that takes network uris.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever rejects sources it cannot read.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem info) {
		listener.onTrackInfo(info);
	}

}
