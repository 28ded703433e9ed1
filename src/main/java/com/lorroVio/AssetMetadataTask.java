package com.lorroVio;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, through the platform's metadata
 * retriever, and hands them to the callback. Executed with the asset's file descriptor, which it
 * closes when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        try {
            return readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()));
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoReady(info);
    }
}
