/*
 * A plain mutable record, shared by reference between maps and the callers of getItem. Defaults
 * are an empty path, not cached, READY and size 0.
 */
package com.bramemex.tatuhappyasmaramp3offline;

/**
 * One cache entry: the path of its file, whether that file is complete, its download status and
 * its size in bytes.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
