package com.lorroVio;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the playlist screens: a support FragmentActivity whose action bar is the framework's,
 * from the app theme. onCreate sets the content through the screen's setContentView() hook, so
 * the screen can look its views up straight after super.onCreate.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to: one of the class names from
     * getParentClassNamesArray() is an activity of this app. The answer is kept per navigation
     * style, so a screen shares one checker among its instances.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public synchronized boolean isReachable(AndromoActivity activity, String navigationStyle) {
            Boolean reachable = answers.get(navigationStyle);
            if(reachable == null) {
                reachable = false;
                for(String className : activity.getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
                answers.put(navigationStyle, reachable);
            }
            return reachable;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * False hides the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True shows the Up arrow in the action bar.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the activities that Up may lead to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's content view. onCreate calls it.
     */
    protected abstract void setContentView();

    /**
     * Takes the colours of a palette swatch for the toolbar; -1 stands for "no swatch". The app
     * reads no palette, so nothing calls it.
     */
    protected abstract void onToolbarSwatchReady(int darkVibrantRGB, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            if(isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * A hook the screens override to load their content ads; nothing calls it (the screens show
     * their ads in onCreate).
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once the screen has inflated its items. The base adds
     * no items of its own, whatever the screens pass for addCommonItems (they pass false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
