/*
 * Drives the Audio596938 screen under Robolectric through the helpers that ScreenTestBase supplies
 * (host, screen, station, app and the tap and assert helpers). setUp launches the screen and
 * blocks until it is ready. Each test then acts as a user would, through rows, context items, menu
 * items and indicator taps. It checks what comes back: row titles, dialogs, toasts, started
 * intents, shared text and the AudioService's own state. The track-info tests check the dialog
 * only after waitForTrackInfo returns.
 */
package com.lorroVio;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen Audio596938 started from its own launcher entry, with its services and the station
 * stand-in up, used as a new user would. Its playlist is built from its arrays on the spot
 * (nothing to expand); where it works its own way (track info of files, share text, tints),
 * that way is what is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596938Test extends ScreenTestBase<Audio596938> {

    @Before
    public void setUp() {
        // Launching alone does not make the screen ready; the wait below must come before any row
        // tap or menu click.
        launch(Audio596938.class);
        // The seek bar and all three rows must be present, so no test taps a list that has fewer
        // than three children.
        host.waitFor("the service", () -> screen.findViewById(R.id.seekbar) != null && list().getChildCount() == 3);
    }

    private void waitForTrackInfo() {
        // All three conditions must hold: the screen's flag, the dialog actually showing, and its
        // title view inflated. Otherwise info() could read from a dialog whose views do not exist
        // yet.
        host.waitFor("the track info", () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        // Row order follows the screen's arrays; the assertion on the menu confirms that a list
        // built this way offers no refresh item.
        assertRowTitles("Chime", "Station Episode", "Local Radio");
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        // Plays row 1; controlBar is then given that index together with the title of row 2, the
        // row that follows it.
        AudioService service = play(1, "Station Episode");
        controlBar(service, 1, "Local Radio");

        shadowOf(screen).clickMenuItem(R.id.share);
        // For the remote episode, the share text is the localized "listening to" phrase followed
        // by a space and the file's address.
        assertEquals(screen.getString(R.string.listening_to, "Station Episode") + " http://localhost:8879/episode1.mp3",
                sharedText());
        // Once playback is stopped, going to the current track has nothing to show and only raises
        // the no_current_track toast.
        stop(service);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
    }

    @Test
    public void shuffleAndRepeatComeBackTintedInTheToolbarThemesTextColours() {
        // The toolbar theme is a dark action bar overlay: 87% white primary text, 60% secondary.
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN);
        // The track title's colour equals the active tint, which ties both expected filters to the
        // toolbar theme rather than to fixed icon colours.
        assertEquals(0xDEFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // Shuffle is switched on from the menu, but repeat from its indicator; a single tap on
        // repeat lands on ONE_TRACK, as both the toast and the service confirm.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.get(AudioService.class).getRepeatMode());
        // After recreate, a new activity instance must wait for its rows again; both indicators
        // still read as active, so the modes survive the instance.
        recreate();
        host.waitFor("the service", () -> list().getChildCount() == 3);
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());

        // Tapping the shuffle indicator while shuffle is on turns it off and restores the inactive
        // tint.
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_off);
        assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void trackInfoOfATaggedTrackShowsArtistAlbumAndYear() {
        // The tag source is installed before the dialog is opened, so the asset's artist, album
        // and year are available when the info is built.
        TagHost.install();
        choose(0, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        assertShows(ShadowDialog.getLatestDialog(), "Chime", "lorroVio", "Placeholder Tones", "2024", null,
                "A short chime shipped with the app.");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationAndRemembersItDown() {
        choose(2, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        // For the live stream, the title field holds the station name, a blank line, and then the
        // song the station reports.
        assertEquals("Local Radio\n\nSilence", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(info(R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, StationServer.BITRATE)));
        assertNull(info(R.id.artist_text));

        ok();
        // With the station down, the track info is requested again for the same stream.
        station.stop();
        choose(2, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        // Robolectric prepares a managed dialog only when it creates it, so the reopened dialog's
        // content is read from the fields it is prepared from.
        assertEquals("Local Radio", screen.trackInfoTitle);
        // The shoutcast text is empty, and the stream's address is recorded as a bad status page.
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("http://localhost:8879/stream", screen.badStatusPageUrl);
    }

    @Test
    public void soundsAreSetThroughTheSettingsAndStoragePermissionSteps() {
        // External storage is mounted and write-settings is denied, so setting a sound must first
        // pass the write-settings step and then the storage request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        allowWriteSettings();
        answerStorageRequest(true);

        // The granted request ends in one start of SetRingtoneService, carrying the asset's file
        // name, the asset folder and the notification type.
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("chime.mp3", ((AudioItem) ringtone.getParcelableExtra("com.lorroVio.SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals(Playlist.ASSET_FOLDER, ringtone.getStringExtra("com.lorroVio.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", -1));

        // Row 2 is the live stream, which cannot become a sound, so only the
        // unable_to_set_live_stream toast appears.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTrackNamesAlbumBeforeArtist() {
        // The tags are set directly on the adapter's item, so no tag source is needed; the share
        // text orders them title, album, artist, then year.
        AudioItem chime = ((AudioListAdapter) list().getAdapter()).getItem(0);
        chime.artist = "lorroVio";
        chime.album = "Placeholder Tones";
        chime.year = "2024";
        choose(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Chime (Placeholder Tones, lorroVio, 2024)"), sharedText());
    }

    @Test
    public void aTrackRequestedAtStartPlaysOnce() {
        autoPlayTrackPlaysOnce(Audio596938.class);
    }
}
