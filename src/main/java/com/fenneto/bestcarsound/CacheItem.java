/*
 * A plain mutable record. A new entry starts READY, with progress 0, not cached and an empty
 * filename.
 */
package com.fenneto.bestcarsound;

/**
 * One entry of the audio cache: its download status and progress, whether the file is cached,
 * and the name of that file in the cache directory.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean cached;
    public String filename = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
