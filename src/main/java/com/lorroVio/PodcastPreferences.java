package com.lorroVio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

    static final String PODCAST_MODE_KEY = "podcast_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored mode, or STREAM when none is stored.
     */
    public static PodcastMode getPodcastMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PODCAST_MODE_KEY, PodcastMode.STREAM.name());
        return PodcastMode.valueOf(name);
    }
}
