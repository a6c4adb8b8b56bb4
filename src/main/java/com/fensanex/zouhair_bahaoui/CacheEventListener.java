/*
 * Declares the callback through which a cache key's new CacheItem status is reported.
 */
package com.fensanex.zouhair_bahaoui;

public interface CacheEventListener {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
