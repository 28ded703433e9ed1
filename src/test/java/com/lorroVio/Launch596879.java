package com.lorroVio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app's launcher screen under Robolectric, with the station
 * stand-in up and {@link DeviceHost} doing the device's part, prints what the screen shows and
 * writes a picture of it to target/screen.png. Not part of the test suite.
 * <pre>mvn -q test -Dtest=Launch596879            (-Dtap=N taps track N first)</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch596879 {

    @Test
    public void run() throws Exception {
        DeviceHost host = new DeviceHost();
        host.startStation();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo entry = app.getPackageManager().resolveActivity(main, 0);
            main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), main).setup().get();
            View root = screen.getWindow().getDecorView();
            RecyclerView list = find(root, RecyclerView.class);
            host.waitFor("the track list", () -> list.getChildCount() > 0);

            String tap = System.getProperty("tap");
            if(tap != null) {
                list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
                host.waitFor("the track to play", () -> host.get(AudioService.class).isPlaying());
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

            System.out.println("== " + entry.activityInfo.name + " (launcher entry)");
            print(root);
            File png = new File("target/screen.png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try(OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath());
        } finally {
            host.shutDown();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if(type.isInstance(view)) {
            return type.cast(view);
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if(found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * One line per visible text, button and seek bar, in layout order.
     */
    private static void print(View view) {
        if(view.getVisibility() != View.VISIBLE) {
            return;
        }
        if(view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        else if(view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        else if(view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            System.out.println("  seek bar " + seekBar.getProgress() + "/" + seekBar.getMax()
                    + (seekBar.isEnabled() ? "" : " (disabled)"));
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
