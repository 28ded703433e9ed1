package com.lorroVio;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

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
public class Audio596950Test extends ScreenTestBase<Audio596950> {

    @Before
    public void setUp() {
        launch(Audio596950.class);
        host.waitFor("the track list", () -> list().getChildCount() == 3);
    }

    /**
     * Waits for the track-info dialog and returns the text of one of its fields (null if hidden).
     * The platform prepares a managed dialog on every showDialog, Robolectric only on the first:
     * that part is done here.
     */
    private String trackInfo(int id) {
        host.waitFor("the track info", () -> screen.showingTrackInfo
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        return info(id);
    }

    @Test
    public void opensWithItsTracksAndTheControlBarDrivesThePlayer() {
        assertEquals(screen.getString(R.string.Audio596950_activity_title), screen.getTitle().toString());
        assertRowTitles("Chime", "Evening Talk", "Local Radio");
        // A list built from its arrays has nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        AudioService service = play(0, "Chime");
        controlBar(service, 0, "Evening Talk");

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Chime"), sharedText());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
        stop(service);
    }

    @Test
    public void shuffleAndRepeatAreToastedTintedStoredAndReloaded() {
        // Tints come from the toolbar theme's text colours (a dark overlay: 87% and 60% white).
        PorterDuffColorFilter on = new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter off = new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(on, ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        shuffleOnAndCycleRepeat();
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Menu menu = repeatFromMenuStoredAndReloaded(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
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
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to,
                "Evening Talk (Talks, The Station, 2024) http://localhost:8879/episode2.mp3"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamAndOfTheTaggedAsset() throws Exception {
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(trackInfo(R.id.title_text).startsWith("Local Radio"));
        String status = trackInfo(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, StationServer.BITRATE)));
        ok();

        // A station that cannot be reached leaves the item's own title and description; its URL
        // is then not asked again, even once the station is back.
        station.stop();
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals("Local Radio", trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.shoutcast_text));
        assertEquals("The station's live stream.", trackInfo(R.id.description_text));

        ok();
        station = new StationServer(DeviceHost.STATION_PORT, null);
        station.start();
        choose(2, R.string.audio_context_menu_track_info);
        assertNull(trackInfo(R.id.shoutcast_text));
        station.stop();
        ok();

        TagHost.install();
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Chime", trackInfo(R.id.title_text));
        assertShows(ShadowDialog.getLatestDialog(), "Chime", "lorroVio", "Placeholder Tones", "2024", null,
                "A short chime shipped with the app.");
    }

    @Test
    public void ringtoneGoesThroughSettingsAndStoragePermissionsToTheRingtoneService() throws Exception {
        MediaStoreHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(2, R.string.audio_context_menu_alarm_sound);
        // First the system settings screen, from the positive button of the explaining dialog.
        allowWriteSettings();
        // Then the storage permission, which the system grants.
        answerStorageRequest(true);
        // A live stream can't be a sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // With both permissions held, the asset goes straight to the ringtone service.
        choose(0, R.string.audio_context_menu_alarm_sound);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", 0));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        assertDefaultSoundIsTheChime(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aTrackRequestedAtStartPlaysOnce() {
        autoPlayTrackPlaysOnce(Audio596950.class);
    }
}
