/*
 * Receives a record's key and its new CacheItem.State on each change.
 */
package com.cynelia.lagucampursarimp3offline;

/**
 * Told of every state change of a track record in an AudioCacheMap.
 */
public interface StatusListener {
	void onStatusChange(String key, CacheItem.State status);
}
