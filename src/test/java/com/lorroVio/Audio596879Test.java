/*
 * Drives screen Audio596879 through the ScreenTestBase helpers. setUp launches it and checks that
 * it is the app's launcher entry, and each test waits for its four-row list before working with
 * it. The tests cover playing a track from the list, the shuffle and repeat settings, the refresh
 * action and the long-press track menu. They check what the user sees: row and label texts,
 * toasts, the seek bar, menu state and the text handed to a share intent.
 */
package com.lorroVio;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen Audio596879 started from its launcher entry, with its services and the station
 * stand-in up, used as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596879Test extends ScreenTestBase<Audio596879> {

    @Before
    public void setUp() {
        launch(Audio596879.class);
        // Its entry is the one a launcher intent for the app resolves to.
        assertEquals(Audio596879.class.getName(), app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).activityInfo.name);
    }

    @Test
    public void opensWithTracksAndPlaysThem() {
        // Before the playlist is there, previous and next say so.
        click(R.id.next);
        // Both buttons answer before the list has loaded; the count of two shows that previous
        // toasts as well as next.
        assertToast(R.string.error_no_playlist);
        click(R.id.prev);
        assertEquals(2, ShadowToast.shownToastCount());

        waitForList(4);
        assertEquals("Morning Tune", rowText(0, R.id.row_title));
        assertEquals("Episode 1", rowText(2, R.id.row_title));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        AudioService service = play(0, "Morning Tune");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Once a file plays, the seek bar is enabled and its range is the whole track's duration.
        assertEquals(DeviceHost.TRACK_DURATION, seekBar.getMax());

        controlBar(service, 0, "Local Radio");

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For a file, the shared text is the listening_to string with the title alone, without an
        // address.
        assertEquals(screen.getString(R.string.listening_to, "Morning Tune"), share.getStringExtra(Intent.EXTRA_TEXT));

        stop(service);
        // After stopping, the elapsed time is reset and shows as 0:00, the minutes-and-seconds
        // form of zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreToastedStoredAndReloaded() {
        waitForList(4);
        shuffleOnAndCycleRepeat();

        repeatFromMenuStoredAndReloaded(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(reloadedMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedAndGoToCurrentTrackToasts() {
        waitForList(4);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item has no action view at rest; while refreshing, a ProgressBar stands in
        // its place, and it is removed once the expanded playlist is in, which the wait polls for.
        assertNull(refresh.getActionView());
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.waitFor("the expanded playlist", () -> refresh.getActionView() == null);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has been played in this test, so there is no current track to go to.
        assertToast(R.string.no_current_track);
    }

    @Test
    public void longPressOpensTheTrackMenu() {
        waitForList(4);
        row(1).performLongClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
        assertEquals(screen.getString(R.string.audio_context_menu_share), items.getAdapter().getItem(4).toString());
        // Row 1 is the live stream: sharing it from the track menu puts its address after the
        // title, inside the listening_to text.
        items.performItemClick(null, 4, 4);
        idle();
        assertEquals(screen.getString(R.string.listening_to, "Local Radio http://localhost:8879/stream"), sharedText());
    }
}
