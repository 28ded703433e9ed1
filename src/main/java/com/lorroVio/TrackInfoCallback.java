package com.lorroVio;

/**
 * Receives the tags read by {@link AssetMetadataTask} or {@link UrlMetadataTask}, on the main
 * thread. The info is never null: a file that could not be read, or has no tags, gives a
 * TrackInfo whose fields are all null.
 */
public interface TrackInfoCallback {

    void onTrackInfoReady(TrackInfo info);
}
