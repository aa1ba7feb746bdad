/*
 * Plain mutable holder for a track's text tags, read and written directly through its public
 * fields.
 */
package com.fenneto.bestcarsound;

/**
 * The tags read from a track's file; a missing tag is "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
    public String releaseDate = "";
}
