/*
 * Each request runs on the IntentService worker thread, after onCreate has put the service in the
 * foreground with notification id 2. It writes one file and sends one local broadcast, SAVED or
 * ERROR, carrying the filename. write emits the layout AudioCacheLoader.read parses, so a change
 * to either must be mirrored in the other.
 */
package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Saves the map registered with AudioCacheService under EXTRA_FILENAME to the file of that name
 * in the files directory. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_SAVED =
			"com.fensanex.zouhair_bahaoui.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR =
			"com.fensanex.zouhair_bahaoui.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(2, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent result = new Intent(BROADCAST_SAVED);
		try {
			write(this, filename, AudioCacheService.getCacheMap(filename));
		} catch (IOException e) {
			result.setAction(BROADCAST_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * On the channel AudioCacheService creates.
	 */
	static android.app.Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE truncates any earlier file of that name.
		DataOutputStream out = new DataOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE));
		try {
			// Holding the map's lock keeps the count equal to the records written, since the map's
			// own synchronized methods cannot add or trim records meanwhile.
			synchronized (map) {
				out.writeInt(map.items.size());
				for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
					CacheItem item = entry.getValue();
					// writeUTF throws UTFDataFormatException, an IOException, for a string over
					// 65535 encoded bytes, which becomes ERROR.
					out.writeUTF(entry.getKey());
					out.writeUTF(item.status.name());
					out.writeBoolean(item.cached);
					out.writeUTF(item.fileName);
					out.writeInt(item.progress);
				}
			}
		} finally {
			out.close();
		}
	}
}
