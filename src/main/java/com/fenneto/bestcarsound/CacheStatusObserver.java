/*
 * Declares the callback that receives a cache entry's new status, keyed by string.
 */
package com.fenneto.bestcarsound;

public interface CacheStatusObserver {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
