/*
 * Immutable wrapper that carries an ItemQuery's TrackInfo to ItemCallback.onResult.
 */
package com.fenneto.bestcarsound;

/**
 * What an ItemQuery read.
 */
public class ItemResult {
    public final TrackInfo trackInfo;

    public ItemResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
