package com.fensanex.zouhair_bahaoui;

import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by key (the track's uri), oldest first. It holds at most size records: adding
 * one more drops the oldest and deletes its file. Methods are synchronized because CacheSyncTask
 * and the saver reach the map off the main thread.
 */
public class AudioCacheMap {

	public interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Where cached files go; AudioCacheService sets it when it is created.
	 */
	static String directory = "";

	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	private final int size;
	public FileDeleteListener deleteListener;
	public CacheEventListener.StatusListener statusListener;

	public AudioCacheMap(int size, FileDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).cached;
	}

	public synchronized String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
	}

	public synchronized String getTempPath(String key) {
		String path = getPath(key);
		return path.length() > 0 ? path + ".tmp" : "";
	}

	/**
	 * The last segment of the uri, behind a hash of the whole uri so that equal names from
	 * different places do not meet.
	 */
	public String generatePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		String fileName = Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
		return new File(directory, fileName).getPath();
	}

	public synchronized void setLocalPath(String key, String path) {
		obtain(key).fileName = new File(path).getName();
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).cached = downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			obtain(key).status = status;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	/**
	 * The other map's records replace this map's records of the same keys.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
		trim();
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while (items.size() > size) {
			Map.Entry<String, CacheItem> eldest = iterator.next();
			iterator.remove();
			if (eldest.getValue().cached) {
				deleteFile(eldest.getKey(), new File(directory, eldest.getValue().fileName).getPath());
			}
		}
	}

	private void deleteFile(final String key, final String path) {
		new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
			@Override
			public void onDeleted(boolean success) {
				if (deleteListener != null) {
					deleteListener.onFileDeleted(key, path, success);
				}
			}
		}).execute(path);
	}
}
