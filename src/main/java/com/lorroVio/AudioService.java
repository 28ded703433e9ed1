package com.lorroVio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks (first version: the types only; playback follows).
 */
public class AudioService extends Service {

    /**
     * The player's state; its name travels in the STATE extra of STATE_CHANGED.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    /**
     * Called by a playlist manager after it expanded a playlist from this template.
     */
    public static void playlistExpanded(Playlist template) {
    }

    /**
     * Called by a playlist manager after it loaded a saved playlist.
     */
    public static void playlistLoaded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
