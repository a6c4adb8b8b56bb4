package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one, and saves that file. The map registered under that name is used when there is one, so a
 * later save of it keeps the mark. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String BROADCAST_SAVED =
			"com.fensanex.zouhair_bahaoui.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR =
			"com.fensanex.zouhair_bahaoui.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(3, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		Intent result = new Intent(BROADCAST_SAVED);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = AudioCacheLoader.read(this, filename);
			}
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			map.setLocalPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException e) {
			result.setAction(BROADCAST_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
