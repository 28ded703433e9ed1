package com.lorroVio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the content-ad library: no ads are served, so the ad container stays empty.
 */
public final class ContentAds {

    private ContentAds() {
    }

    public static void show(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
