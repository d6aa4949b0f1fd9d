/*
 * A single callback receives each item's URI together with its new CacheItem.Status.
 */
package com.calnelor.khotab.chaykhe.kichk;

/**
 * Implemented by the cache service, so a client can follow the status of its items.
 */
public interface StatusListener {

    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatusListener(StatusCallback statusListener);
}
