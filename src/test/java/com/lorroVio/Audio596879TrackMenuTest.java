package com.lorroVio;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/**
 * The track menu of screen Audio596879 (long-press on a row) used as a new user would: track info
 * on each kind of track, and a track set as a sound through the screen's permission steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class Audio596879TrackMenuTest extends ScreenTestBase<Audio596879> {

    private static final String NL = System.lineSeparator();

    @Before
    public void setUp() throws Exception {
        station.setSongTitle("Band, The - Song");
        MediaStoreHost.install();
        TagHost.install();
        // A device with its shared storage mounted, on which the freshly installed app may not
        // modify system settings until the user allows it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        controller = Robolectric.buildActivity(Audio596879.class).setup();
        screen = controller.get();
        waitForList(4);
    }

    @Test
    public void liveStreamInfoShowsTheStationStatus() throws Exception {
        try (InputStream listener = new URL(station.url(StationServer.STREAM_PATH)).openStream()) {
            listener.read();
            choose(1, R.string.audio_context_menu_track_info);
            assertShows(trackInfo(), "Local Radio" + NL + NL + "Band, The - Song", null, null, null,
                    "Online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                            + "Max listeners: 32" + NL + "Bitrate: 32 kbps",
                    "The station's live stream.");
        }
    }

    @Test
    public void stationDownIsRememberedAndNotAskedAgain() throws Exception {
        station.stop();
        choose(1, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertShows(info, "Local Radio", null, null, null, null, "The station's live stream.");
        info.dismiss();
        // Back up, the station is not asked again by this screen.
        StationServer back = new StationServer(DeviceHost.STATION_PORT, null);
        back.start();
        try {
            choose(1, R.string.audio_context_menu_track_info);
            assertShows(trackInfo(), "Local Radio", null, null, null, null, "The station's live stream.");
        } finally {
            back.stop();
        }
    }

    @Test
    public void assetAndRemoteFileInfoShowTheirTags() throws Exception {
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertShows(info, "Chime", "lorroVio", "Placeholder Tones", "2024", null,
                "A short tune shipped with the app.");
        info.dismiss();
        TagHost.registerUrl(station.url("/episode1.mp3"));
        choose(2, R.string.audio_context_menu_track_info);
        assertShows(trackInfo(), "Chime", "lorroVio", "Placeholder Tones", "2024", null,
                "Episode 1 of the local podcast.");
    }

    @Test
    public void assetInfoRestoredBeforeThePlaylistIsBackShowsItsTags() {
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        choose(0, R.string.audio_context_menu_track_info);
        recreate();
        // Robolectric keeps no managed dialogs across a recreate: the progress dialog (id 3) comes
        // back here as the platform restores it, while the playlist is still being loaded.
        screen.showDialog(3);
        // The first lookup was cancelled with its screen; the restored dialog's lookup runs.
        lookups.forEach(Runnable::run);
        assertShows(trackInfo(), "Chime", "lorroVio", "Placeholder Tones", "2024", null,
                "A short tune shipped with the app.");
    }

    @Test
    public void trackWithoutTagsShowsItsTitleAndDescription() {
        // Episode 2's tags are not handed to the retriever: it answers as for a file without tags.
        choose(3, R.string.audio_context_menu_track_info);
        assertShows(trackInfo(), "Episode 2", null, null, null, null, "Episode 2 of the local podcast.");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        station.stop();
        AsyncTask<?, ?, ?> lookup;
        Dialog progress;
        // A station that takes the request and leaves it unanswered until it goes away.
        try (ServerSocket silent = new ServerSocket(DeviceHost.STATION_PORT, 1, InetAddress.getLoopbackAddress())) {
            choose(1, R.string.audio_context_menu_track_info);
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            lookup = screen.metadataTask;
            progress.cancel();
            idle();
            assertTrue(lookup.isCancelled());
        }
        host.waitFor("the lookup's end", () -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        idleFor(100);
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void notificationSoundAfterTheSettingsAndStorageSteps() throws Exception {
        choose(0, R.string.audio_context_menu_notification_sound);
        allowWriteSettings();
        answerStorageRequest(true);
        assertDefaultSoundIsTheChime(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void ringtoneStorageRefusedThenAllowedAfterTheExplanation() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        choose(2, R.string.audio_context_menu_ringtone);
        answerStorageRequest(false);
        assertNull(shadowOf(app).peekNextStartedService());
        // Asked again after a refusal, the system advises to explain first; the screen does.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, R.string.audio_context_menu_ringtone);
        okOnDialog(R.string.file_save_permission_request);
        answerStorageRequest(true);
        assertDefaultSoundIsTheChime(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void alarmSoundOnceAllowedAndLiveStreamRefused() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertDefaultSoundIsTheChime(RingtoneManager.TYPE_ALARM);
    }
}
