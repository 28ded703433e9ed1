package com.lorroVio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import station.StationServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen Audio596938 started from its own launcher entry, with its services and the station
 * stand-in up, used as a new user would. Its playlist is built from its arrays on the spot
 * (nothing to expand); where it does a job its own way (track info of files, share text, tints),
 * that way is what is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596938Test {

    private DeviceHost host;
    private StationServer station;
    private ActivityController<Audio596938> controller;
    private Audio596938 screen;

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        station = host.startStation();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for(ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if(entry.activityInfo.name.equals(Audio596938.class.getName())) {
                main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        assertEquals(Audio596938.class.getName(), main.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio596938.class, main).setup();
        screen = controller.get();
        host.waitFor("the service", () -> screen.findViewById(R.id.seekbar) != null && list().getChildCount() == 3);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextMenu(int position, int item) {
        row(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(getMainLooper()).idle();
    }

    /** The text a view of the shown track-info dialog holds; null while the view is hidden. */
    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void waitForTrackInfo() {
        host.waitFor("the track info", () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        assertEquals("Chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Station Episode", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Local Radio", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        AudioService service = host.get(AudioService.class);
        row(1).performClick();
        host.waitFor("playing", service::isPlaying);
        assertEquals("Station Episode", text(R.id.track_title));
        assertEquals("3:05", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        host.waitFor("paused", service::isPaused);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        host.waitFor("playing again", service::isPlaying);

        click(R.id.next);
        host.waitFor("the next track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 2);
        click(R.id.prev);
        host.waitFor("the previous track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Station Episode") + " http://localhost:8879/episode1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor("stopped", service::isStopped);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatComeBackTintedInTheToolbarThemesTextColours() {
        // The toolbar theme is a dark action bar overlay: 87% white primary text, 60% secondary.
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(0xDEFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.get(AudioService.class).getRepeatMode());
        controller.recreate();
        screen = controller.get();
        host.waitFor("the service", () -> list().getChildCount() == 3);
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void trackInfoOfATaggedTrackShowsArtistAlbumAndYear() {
        TagHost.install();
        contextMenu(0, 0);
        waitForTrackInfo();
        assertEquals("Chime", info(R.id.title_text));
        assertEquals("lorroVio", info(R.id.artist_text));
        assertEquals("Placeholder Tones", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A short chime shipped with the app.", info(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationAndRemembersItDown() {
        contextMenu(2, 0);
        waitForTrackInfo();
        assertEquals("Local Radio\n\nSilence", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(info(R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, StationServer.BITRATE)));
        assertNull(info(R.id.artist_text));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        station.stop();
        contextMenu(2, 0);
        waitForTrackInfo();
        // Robolectric prepares a managed dialog only when it creates it, so the reopened dialog's
        // content is read from the fields it is prepared from.
        assertEquals("Local Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("http://localhost:8879/stream", screen.lastLoadedUrl);
    }

    @Test
    public void soundsAreSetThroughTheSettingsAndStoragePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent ringtone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("chime.mp3", ((AudioItem) ringtone.getParcelableExtra("com.lorroVio.SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals(Playlist.ASSET_FOLDER, ringtone.getStringExtra("com.lorroVio.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", -1));

        contextMenu(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTrackNamesAlbumBeforeArtist() {
        AudioItem chime = ((AudioListAdapter) list().getAdapter()).getItem(0);
        chime.artist = "lorroVio";
        chime.album = "Placeholder Tones";
        chime.year = "2024";
        contextMenu(0, 4);
        assertEquals(screen.getString(R.string.listening_to, "Chime (Placeholder Tones, lorroVio, 2024)"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
