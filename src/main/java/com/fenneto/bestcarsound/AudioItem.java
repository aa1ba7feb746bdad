/*
 * A plain data holder; every field starts as an empty string, not null, so callers can test its
 * length directly.
 */
package com.fenneto.bestcarsound;

/**
 * One track of a playlist. url is where the track downloads from; path is its file on the device
 * once it is in the audio cache, else empty.
 */
public class AudioItem {
    public String title = "";
    public String description = "";
    public String url = "";
    public String type = "";
    public String path = "";
}
