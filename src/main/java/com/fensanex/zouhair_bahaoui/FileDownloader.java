/*
 * onStartCommand records cancel times on the main thread, and onHandleIntent then runs each queued
 * request in turn on the worker thread. The shared cancelTimes map carries cancels between the two
 * threads. A download is checked for cancellation before it connects, after each read and once
 * reading stops. Each request sends DOWNLOADING, then PROGRESS, and ends with DOWNLOADED,
 * CANCELLED or ERROR, all through send to the local broadcast manager.
 */
package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through a temp file beside it. Every broadcast carries the
 * request's extras. A CANCEL for a uri reaches onStartCommand on the main thread while a download
 * runs on the worker thread, and stops every request for that uri made before the cancel.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL =
			"com.fensanex.zouhair_bahaoui.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADED =
			"com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING =
			"com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS =
			"com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_CANCELLED =
			"com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR =
			"com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_ACCEPT_HEADER =
			"com.fensanex.zouhair_bahaoui.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP =
			"com.fensanex.zouhair_bahaoui.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.fensanex.zouhair_bahaoui.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES =
			"com.fensanex.zouhair_bahaoui.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES =
			"com.fensanex.zouhair_bahaoui.extra.TOTAL_BYTES";

	/**
	 * The time of the last cancel per uri.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * The cancel is queued as well, so the service stops only after its last intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent joins the worker queue, so a cancel takes effect while
		// earlier downloads are still running.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel's work was all done in onStartCommand; here its queued copy is only skipped.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		File tempFile = new File(file.getPath() + ".tmp");
		// A request cancelled while it waited in the queue reports CANCELLED without opening a
		// connection.
		if (isCancelled(intent, fromUri)) {
			broadcast(BROADCAST_CANCELLED, intent);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, responseCode + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable =
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				broadcastError(intent, "Unacceptable content type " + contentType);
				return;
			}
			// HttpURLConnection gives -1 when the length is unknown, so TOTAL_BYTES may be -1.
			long totalBytes = connection.getContentLength();
			broadcast(BROADCAST_DOWNLOADING, intent);
			long bytes = 0;
			// Starting at 0 makes the first chunk always send a progress report.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The chunk just read is dropped, and the check after the loop deletes the
					// partial temp file.
					if (isCancelled(intent, fromUri)) {
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					// At most one progress report a second.
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= 1000) {
						lastProgressTime = now;
						Intent progress = new Intent(BROADCAST_PROGRESS);
						progress.putExtras(intent);
						progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
						progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
						send(progress);
					}
				}
			} finally {
				// Both streams are closed before the temp file is renamed or deleted.
				out.close();
				in.close();
			}
			// This is checked again because the loop may have ended on a break, or a cancel may
			// have come after the last read.
			if (isCancelled(intent, fromUri)) {
				tempFile.delete();
				broadcast(BROADCAST_CANCELLED, intent);
			} else if (tempFile.renameTo(file)) {
				broadcast(BROADCAST_DOWNLOADED, intent);
			} else {
				tempFile.delete();
				broadcastError(intent, "Unable to rename " + tempFile.getPath());
			}
		} catch (IOException e) {
			// The IOException may come from connecting, reading, writing or closing. A null
			// message is sent as "null".
			tempFile.delete();
			broadcastError(intent, String.valueOf(e.getMessage()));
		} finally {
			// This runs on every exit, including the early returns after an error response.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(Intent intent, String fromUri) {
		Long cancelTime = cancelTimes.get(fromUri);
		// A cancel stops requests stamped at or before it. A cancel at 2000 stops a request
		// stamped 1500 but not a later one stamped 2500 for the same uri.
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		// Copying the request's extras lets receivers tell which uri and path the error belongs
		// to.
		intent.putExtras(request);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		send(intent);
	}

	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.putExtras(request);
		send(intent);
	}

	private void send(Intent intent) {
		// An IntentFilter matches this intent only if it lists CATEGORY_DEFAULT among its
		// categories.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
