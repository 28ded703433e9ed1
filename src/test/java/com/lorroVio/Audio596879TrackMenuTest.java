package com.lorroVio;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import station.StationServer;

/**
 * The track menu of screen Audio596879 (long-press on a row) used as a new user would: track info
 * on each kind of track, and a track set as a sound through the screen's permission steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class Audio596879TrackMenuTest {

    private static final String NL = System.lineSeparator();
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private StationServer station;
    private ActivityController<Audio596879> controller;
    private Audio596879 screen;

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        station = host.startStation();
        station.setSongTitle("Band, The - Song");
        MediaStoreHost.install();
        TagHost.install();
        // A device with its shared storage mounted, on which the freshly installed app may not
        // modify system settings until the user allows it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        controller = Robolectric.buildActivity(Audio596879.class).setup();
        screen = controller.get();
        host.waitFor("the expanded playlist", () -> {
            RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            return adapter != null && adapter.getItemCount() == 4;
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** Long-presses the row and picks the entry of the track menu. */
    private void choose(int row, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(entry).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(entry));
    }

    /** Waits for the track info dialog and returns it. */
    private Dialog trackInfo() {
        host.waitFor("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text the dialog shows under the view id, null when that part is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertShows(Dialog info, String title, String artist, String album,
                                    String year, String station, String description) {
        assertEquals(title, shown(info, R.id.title_text));
        assertEquals(artist, shown(info, R.id.artist_text));
        assertEquals(album, shown(info, R.id.album_text));
        assertEquals(year, shown(info, R.id.year_text));
        assertEquals(station, shown(info, R.id.shoutcast_text));
        assertEquals(description, shown(info, R.id.description_text));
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
            shadowOf(getMainLooper()).idle();
            assertTrue(lookup.isCancelled());
        }
        host.waitFor("the lookup's end", () -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /** The app's mode for modifying system settings, as the settings screen records it. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The user's answer in the system's permission dialog, handed back as the system does. */
    private void answerStorageRequest(boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(NAMES);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
        if (granted) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(getMainLooper()).idle();
    }

    /** Presses OK on the screen's permission dialog, after checking its message. */
    private void okOnDialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits until the type's default sound is a copy of the chime (the asset, or the episodes). */
    private void assertDefaultSoundIsTheChime(int type) throws Exception {
        host.waitFor("the default sound", () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/chime.mp3").toPath()),
                    in.readAllBytes());
        }
    }

    @Test
    public void notificationSoundAfterTheSettingsAndStorageSteps() throws Exception {
        choose(0, R.string.audio_context_menu_notification_sound);
        okOnDialog(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.lorroVio", settings.intent.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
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
