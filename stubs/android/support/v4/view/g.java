package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu-item helper under its shrunk name: shows and removes
 * an indeterminate progress spinner as a menu item's action view.
 */
public final class g {

    private g() {
    }

    /** Shows the spinner in place of the item's icon. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.lorroVio.R.layout.menu_item_progress);
    }

    /** Removes the spinner; the item shows its icon again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
