package com.lorroVio;

/**
 * A live stream's status as its station reports it on its status page ({@code /7.html}):
 * listeners now, whether the stream is on air, peak and maximum listeners, unique listeners,
 * bitrate (kbit/s) and the song now playing.
 */
public class Track {

    private static final Track EMPTY = new Track(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Nonzero while the station's source is on air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public Track(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one Track that stands for "no status": callers compare with it by identity.
     */
    public static Track empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty, never null, when the station names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
