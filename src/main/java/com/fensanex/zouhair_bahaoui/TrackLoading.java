package com.fensanex.zouhair_bahaoui;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page (/7.html) of a live stream off the main thread. The page
 * reads "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,song title",
 * often wrapped in html tags; the title may hold commas. A failure is reported with onError (-1:
 * the server cannot be reached or answers with an error; -3: not a status page) and then delivered
 * as TrackData.empty(), so the dialog still shows.
 */
final class TrackLoading extends TrackInfoTask<String, TrackData> {

	interface TrackLoadCallback {
		void onLoaded(TrackData trackData);

		void onError(String uri, int code);
	}

	private final TrackLoadCallback callback;
	private String uri;
	private int errorCode;

	TrackLoading(TrackLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackData doInBackground(String... uris) {
		uri = uris[0];
		final char[] page = new char[4096];
		int length = 0;
		try {
			final URL stream = new URL(uri);
			final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast serves the stream itself, not the page, to clients that are no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = -1;
					return null;
				}
				final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				int count;
				while (length < page.length &&
						(count = reader.read(page, length, page.length - length)) != -1) {
					length += count;
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}

		final String[] values = new String(page, 0, length).replaceAll("<[^>]*>", "").trim()
				.split(",", 7);
		try {
			return new TrackData(Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[5].trim()), values[6]);
		} catch (RuntimeException e) {
			// A value is not a number, or there are fewer than seven.
			errorCode = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackData trackData) {
		if (trackData == null) {
			callback.onError(uri, errorCode);
			trackData = TrackData.empty();
		}
		callback.onLoaded(trackData);
	}

}
