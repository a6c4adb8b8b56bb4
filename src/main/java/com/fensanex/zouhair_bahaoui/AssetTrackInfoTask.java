package com.fensanex.zouhair_bahaoui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track off the main thread and closes its descriptor.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

	private final TrackInfoTask.Listener listener;

	AssetTrackInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... fds) {
		final AssetFileDescriptor fd = fds[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever rejects sources it cannot read.
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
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
