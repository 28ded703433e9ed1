package com.lorroVio;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * What the screens tell about the app itself, e.g. in share texts.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The resource id of the app's theme, 0 when it has none.
     */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name as its launcher shows it. The label is the same under every theme, so the
     * theme index the screens pass does not change it.
     */
    public static String getAppName(Context context, int themeIndex) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
