/*
 * Single-method callback that receives a TrackInfo once one is available.
 */
package com.fenneto.bestcarsound;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
