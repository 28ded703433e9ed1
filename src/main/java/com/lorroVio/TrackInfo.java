package com.lorroVio;

/**
 * The tags of a file or remote track, as the track-info dialog shows them. A tag the file does
 * not have is null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
