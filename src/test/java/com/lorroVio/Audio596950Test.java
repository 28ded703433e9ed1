package com.lorroVio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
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
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
 * Screen Audio596950 started from its launcher entry, with its services and the station stand-in
 * up, used as a new user would. Its playlist (an asset, a remote file, a live stream) is built
 * from its arrays at once, with no playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596950Test {

    private DeviceHost host;
    private StationServer station;
    private ActivityController<Audio596950> controller;
    private Audio596950 screen;

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        station = host.startStation();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        boolean listed = false;
        for(ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            listed |= Audio596950.class.getName().equals(entry.activityInfo.name);
        }
        assertTrue(listed);
        controller = Robolectric.buildActivity(Audio596950.class, main.setClass(RuntimeEnvironment.getApplication(), Audio596950.class)).setup();
        screen = controller.get();
        host.waitFor("the track list", () -> list().getChildCount() == 3);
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

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, int entry) {
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for(int i = 0; i < items.getAdapter().getCount(); ++i) {
            if(items.getAdapter().getItem(i).toString().equals(screen.getString(entry))) {
                items.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(entry));
    }

    /**
     * Waits for the track-info dialog and returns the text of one of its fields (null if hidden).
     * The platform prepares a managed dialog on every showDialog, Robolectric only on the first:
     * that part is done here.
     */
    private String trackInfo(int id) {
        host.waitFor("the track info", () -> screen.showingTrackInfo
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.onPrepareDialog(2, dialog);
        TextView field = dialog.findViewById(id);
        return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
    }

    /** Closes the track-info dialog with its button, as the user does. */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Whether the app may change system settings, as the user sets it on the settings screen. */
    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void opensWithItsTracksAndTheControlBarDrivesThePlayer() {
        assertEquals(screen.getString(R.string.Audio596950_activity_title), screen.getTitle().toString());
        assertEquals("Chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Evening Talk", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Local Radio", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        // A list built from its arrays has nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        AudioService service = host.get(AudioService.class);
        row(0).performClick();
        host.waitFor("playing", service::isPlaying);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("3:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        click(R.id.pause);
        host.waitFor("paused", service::isPaused);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        host.waitFor("playing again", service::isPlaying);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        host.waitFor("the remote file", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 1);
        assertEquals("Evening Talk", text(R.id.track_title));
        click(R.id.prev);
        host.waitFor("the asset again", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 0);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Chime"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor("stopped", service::isStopped);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToastedTintedStoredAndReloaded() {
        // Tints come from the toolbar theme's text colours (a dark overlay: 87% and 60% white).
        PorterDuffColorFilter on = new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter off = new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(on, ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.get(AudioService.class).getRepeatMode());

        controller.recreate();
        screen = controller.get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharedTrackNamesAlbumBeforeArtist() {
        AudioItem talk = host.get(AudioService.class).getPlaylist().getItem(1);
        talk.album = "Talks";
        talk.artist = "The Station";
        talk.year = "2024";
        contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to,
                "Evening Talk (Talks, The Station, 2024) http://localhost:8879/episode2.mp3"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamAndOfTheTaggedAsset() throws Exception {
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(trackInfo(R.id.title_text).startsWith("Local Radio"));
        String status = trackInfo(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, StationServer.BITRATE)));
        closeTrackInfo();

        // A station that cannot be reached leaves the item's own title and description; its URL
        // is then not asked again, even once the station is back.
        station.stop();
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Local Radio", trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.shoutcast_text));
        assertEquals("The station's live stream.", trackInfo(R.id.description_text));

        closeTrackInfo();
        station = new StationServer(DeviceHost.STATION_PORT, null);
        station.start();
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertNull(trackInfo(R.id.shoutcast_text));
        station.stop();
        closeTrackInfo();

        TagHost.install();
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Chime", trackInfo(R.id.title_text));
        assertEquals("lorroVio", trackInfo(R.id.artist_text));
        assertEquals("Placeholder Tones", trackInfo(R.id.album_text));
        assertEquals("2024", trackInfo(R.id.year_text));
        assertNull(trackInfo(R.id.shoutcast_text));
        assertEquals("A short chime shipped with the app.", trackInfo(R.id.description_text));
    }

    @Test
    public void ringtoneGoesThroughSettingsAndStoragePermissionsToTheRingtoneService() throws Exception {
        MediaStoreHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        // First the system settings screen, from the positive button of the explaining dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, which the system grants.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A live stream can't be a sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());

        // With both permissions held, the asset goes straight to the ringtone service.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        Intent intent = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", 0));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        host.waitFor("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }
}
