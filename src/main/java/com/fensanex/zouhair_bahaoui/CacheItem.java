package com.fensanex.zouhair_bahaoui;

/**
 * One track's record in an AudioCacheMap. fileName is the name of the cached file inside the
 * map's directory; cached is set once that file is complete.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public Status status = Status.NONE;
	public boolean cached;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
