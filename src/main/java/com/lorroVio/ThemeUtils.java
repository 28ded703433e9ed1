package com.lorroVio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes and derives the control bar's tints from them.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute refers to (e.g. a style), or 0 if the attribute is
     * not set.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if(!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if(value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The window background colour (android:colorBackground) that the given theme sets; black if
     * it sets none.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.colorBackground});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /**
     * White on a dark background, black on a light one.
     */
    public static int getContrastingColor(int background) {
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background);
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The accent halfway towards the background: a dimmer tint for inactive controls.
     */
    public static int getSecondaryColor(int background, int accent) {
        return Color.argb(Color.alpha(accent),
                (Color.red(accent) + Color.red(background)) / 2,
                (Color.green(accent) + Color.green(background)) / 2,
                (Color.blue(accent) + Color.blue(background)) / 2);
    }

    /**
     * The context styled by a theme (e.g. the toolbar's), to read that theme's colours from.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour (android:textColorPrimary) of a themed context.
     */
    public static int getPrimaryColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour (android:textColorSecondary) of a themed context, for controls
     * that are off; the fallback if the theme sets none.
     */
    public static int getColorOr(Context themed, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }

    /**
     * The colour a theme attribute resolves to, or 0 if the attribute is not set.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
