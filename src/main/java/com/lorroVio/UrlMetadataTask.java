package com.lorroVio;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (not a live stream) through the platform's metadata
 * retriever, which fetches what it needs of the file itself, and hands them to the callback.
 * Executed with the file's URL.
 */
public class UrlMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public UrlMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoReady(info);
    }
}
