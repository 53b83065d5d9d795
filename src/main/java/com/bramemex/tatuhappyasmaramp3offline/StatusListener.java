/*
 * Callback that AudioCacheMap.setStatus invokes while holding the map's lock.
 */
package com.bramemex.tatuhappyasmaramp3offline;

/**
 * Told each time a cache item's status is set.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}
