/*
 * Drives screen Audio596937 over its three-track playlist through the ScreenTestBase helpers,
 * after setUp launches it and idles for 100 ms. The tests check the list's titles, playing and the
 * control bar, shuffle and repeat, the options menu, and the long-press menu's info, share and
 * set-as-sound entries, and that a track asked for at start plays only once. Track info for the
 * live stream reads the station's status page, so the tests stop or restart the station on
 * DeviceHost.STATION_PORT to cover both the online and the unreachable case.
 */
package com.lorroVio;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen Audio596937 started from its launcher entry, with its services and the station stand-in
 * up, used as a new user would. Its playlist: the tagged chime (asset), a remote file, the live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596937Test extends ScreenTestBase<Audio596937> {

    @Before
    public void setUp() {
        launch(Audio596937.class);
        idleFor(100);
    }

    @Test
    public void opensFromItsLauncherEntryAndPlaysATappedTrack() {
        assertEquals(screen.getString(R.string.Audio596937_activity_title), screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertRowTitles("Chime", "Evening Tune", "Local Radio");
        assertEquals("The station's live stream.", rowText(2, R.id.row_description));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        // Row 1 is titled Evening Tune, while the item the service plays is the remote
        // episode1.mp3 on the station's port 8879.
        assertEquals("http://localhost:8879/episode1.mp3", play(1, "Evening Tune").getCurrentItem().url);
    }

    @Test
    public void controlBarPausesPlaysSkipsAndSeeks() {
        AudioService service = play(0, "Chime");
        controlBar(service, 0, "Evening Tune");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStoredAndReloaded() {
        // The repeat button cycles one, all, off; the menu then picks one.
        shuffleOnAndCycleRepeat();
        repeatFromMenuStoredAndReloaded(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void menuSharesStopsAndHasNoRefreshForThisPlaylist() {
        // Unlike Audio596879, this screen's options menu has no refresh item.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        AudioService service = play(2, "Local Radio");

        // The now-playing text, then the stream's address.
        shadowOf(screen).clickMenuItem(R.id.share);
        // Here listening_to gets the title alone, and the stream's address follows outside the
        // string after a space; the track menu instead puts the address inside it.
        assertEquals(screen.getString(R.string.listening_to, "Local Radio") + " http://localhost:8879/stream", sharedText());

        stop(service);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
    }

    @Test
    public void trackInfoOfTheTaggedAssetShowsItsTags() {
        TagHost.install();
        choose(0, R.string.audio_context_menu_track_info);
        assertShows(trackInfo(), "Chime", "lorroVio", "Placeholder Tones", "2024", null, "A chime shipped with the app.");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() {
        station.setSongTitle("Artist - Song");
        choose(2, R.string.audio_context_menu_track_info);
        // No client is reading the stream, so each listener count is 0, while the maximum of 32
        // and the 32 kbps bitrate come from the station; the song title sits below the station
        // name after a blank line.
        assertShows(trackInfo(), "Local Radio\n\nArtist - Song", null, null, null,
                "Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 32 kbps",
                "The station's live stream.");
    }

    @Test
    public void trackInfoWithTheStationDownIsRememberedAndNotAskedAgain() throws Exception {
        station.stop();
        choose(2, R.string.audio_context_menu_track_info);
        trackInfo();
        assertEquals("Local Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // The screen keeps the stream whose status page failed in badStatusPageUrl; a later lookup
        // for that stream gives an empty status text, even with a station back on the same port.
        assertEquals("http://localhost:8879/stream", screen.badStatusPageUrl);
        ShadowDialog.getLatestDialog().dismiss();
        StationServer back = new StationServer(DeviceHost.STATION_PORT, null);
        back.start();
        try {
            choose(2, R.string.audio_context_menu_track_info);
            trackInfo();
            // Robolectric prepares a managed dialog only when it creates it: the screen's fields.
            assertEquals("Local Radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
        } finally {
            back.stop();
        }
    }

    @Test
    public void setAsRingtoneThroughTheSettingsAndStorageSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED denies changing system settings, so the settings step has to come before
        // the storage request.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        allowWriteSettings();

        // Storage refused: nothing is set. Granted, for the alarm: the track becomes the alarm sound.
        answerStorageRequest(false);
        assertNull(startedRingtoneService());
        // Media store support is installed only now, before the step that is meant to set a sound.
        MediaStoreHost.install();
        choose(0, R.string.audio_context_menu_alarm_sound);
        answerStorageRequest(true);
        assertDefaultSoundIsTheChime(RingtoneManager.TYPE_ALARM);

        // A live stream says it can't.
        choose(2, R.string.audio_context_menu_notification_sound);
        // The toast names the kind of sound that was chosen.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    /**
     * Pops started-service intents until one targets SetRingtoneService and returns it, or null
     * once none is left; the intents passed over are consumed, so later calls do not see them
     * again.
     */
    private Intent startedRingtoneService() {
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService()) != null) {
            if(intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void shareFromTheTrackMenu() {
        choose(1, R.string.audio_context_menu_share);
        // The remote file's address is appended to its title inside the shared text, while the
        // asset at row 0 shares its title alone.
        assertEquals(screen.getString(R.string.listening_to, "Evening Tune http://localhost:8879/episode1.mp3"), sharedText());
        choose(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Chime"), sharedText());
    }

    @Test
    public void aTrackRequestedAtStartPlaysOnce() {
        autoPlayTrackPlaysOnce(Audio596937.class);
    }
}
