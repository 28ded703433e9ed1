package com.lorroVio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track-info dialog: the station status of a live
 * stream ({@link TrackLoader}) and the tags of a file ({@link AssetMetadataTask},
 * {@link UrlMetadataTask}). A screen keeps the running lookup in one field of this type and
 * cancels it with {@code cancel(true)}; a cancelled lookup calls no listener.
 *
 * @param <P> what the task is executed with: a URL or an asset's file descriptor
 * @param <R> what it hands to its listener
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Hands a file to the platform's metadata retriever.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Reads title, artist, album and year of the source's file. A tag the file does not have
     * reads as null, and so do all of them when the retriever cannot read the file.
     */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // Unreachable or unreadable file: the dialog shows the item's own title.
            e.printStackTrace();
            return new TrackInfo(null, null, null, null);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
