/*
 * A mutable record whose public fields AudioCacheMap reads and writes directly.
 */
package com.calnelor.khotab.chaykhe.kichk;

/**
 * One entry of the audio cache index: where the file is kept, its status, its priority for
 * eviction and whether it was downloaded.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Defaults: no path, READY, priority 0, not downloaded.
     */
    public String path = "";
    public Status status = Status.READY;
    public int priority;
    public boolean downloaded;

    /**
     * Returns a new object on each call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
