/*
 * Each request runs on the IntentService worker thread, one at a time. read parses the file into a
 * new map sized by the default cache size, and onHandleIntent sends exactly one local broadcast
 * naming the outcome. A missing file gives FILE_NOT_FOUND rather than an empty map, and an
 * IOException, such as a file cut short, gives ERROR.
 */
package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the cache file EXTRA_FILENAME from the files directory and registers its map with
 * AudioCacheService.putCacheMap before it reports LOADED. The result echoes the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_LOADED =
			"com.fensanex.zouhair_bahaoui.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND =
			"com.fensanex.zouhair_bahaoui.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR =
			"com.fensanex.zouhair_bahaoui.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		try {
			AudioCacheMap map = read(this, filename);
			if (map == null) {
				result.setAction(BROADCAST_FILE_NOT_FOUND);
			} else {
				// Registered before the broadcast so a receiver of LOADED can fetch the map at
				// once.
				AudioCacheService.putCacheMap(filename, map);
				result.setAction(BROADCAST_LOADED);
			}
		} catch (IOException e) {
			result.setAction(BROADCAST_ERROR);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Reads what AudioCacheSaver.write wrote, or returns null when there is no such file.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) {
			return null;
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			// Layout: a record count, then for each record its key, status name, cached flag, file
			// name and progress.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// not an IOException.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		} finally {
			// Closed even when a read fails.
			in.close();
		}
		return map;
	}
}
