package com.lorroVio;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen Audio596879 started from its launcher entry, with its services and the station
 * stand-in up, used as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596879Test {

    private DeviceHost host;
    private ActivityController<Audio596879> controller;
    private Audio596879 screen;

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        host.startStation();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(Audio596879.class.getName(), entry.activityInfo.name);
        controller = Robolectric.buildActivity(Audio596879.class, main).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.shutDown();
    }

    private void waitForList() {
        host.waitFor("the expanded playlist", () -> {
            RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            return adapter != null && adapter.getItemCount() == 4;
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensWithTracksAndPlaysThem() {
        // Before the playlist is there, previous and next say so.
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        click(R.id.prev);
        assertEquals(2, ShadowToast.shownToastCount());

        waitForList();
        assertEquals("Morning Tune", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        AudioService service = host.get(AudioService.class);
        row(0).performClick();
        host.waitFor("playing", service::isPlaying);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertEquals("3:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(DeviceHost.TRACK_DURATION, seekBar.getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        click(R.id.pause);
        host.waitFor("paused", service::isPaused);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        host.waitFor("playing again", service::isPlaying);
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.next);
        host.waitFor("the next track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 1);
        assertEquals("Local Radio", text(R.id.track_title));
        click(R.id.prev);
        host.waitFor("the previous track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 0);
        assertEquals("Morning Tune", text(R.id.track_title));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Morning Tune"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor("stopped", service::isStopped);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToastedStoredAndReloaded() {
        waitForList();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.get(AudioService.class).getRepeatMode());

        controller.recreate();
        screen = controller.get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        controller.recreate();
        screen = controller.get();
        menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedAndGoToCurrentTrackToasts() {
        waitForList();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.waitFor("the expanded playlist", () -> refresh.getActionView() == null);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOpensTheTrackMenu() {
        waitForList();
        row(1).performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
        assertEquals(screen.getString(R.string.audio_context_menu_share), items.getAdapter().getItem(4).toString());
        items.performItemClick(null, 4, 4);
        shadowOf(getMainLooper()).idle();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Local Radio http://localhost:8879/stream"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if(type.isInstance(view)) {
            return type.cast(view);
        }
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if(found != null) {
                return found;
            }
        }
        return null;
    }
}
