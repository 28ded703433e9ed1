package com.lorroVio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import station.StationServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen Audio596937 started from its launcher entry, with its services and the station stand-in
 * up, used as a new user would. Its playlist: the tagged chime (asset), a remote file, the live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596937Test {

    private DeviceHost host;
    private StationServer station;
    private ActivityController<Audio596937> controller;
    private Audio596937 screen;

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        station = host.startStation();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Audio596937.class.getName());
        controller = Robolectric.buildActivity(Audio596937.class, main).setup();
        screen = controller.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutDown();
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

    /** Long-presses a row and picks the track menu's entry with that text. */
    private void trackMenu(int position, int entry) {
        row(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for(int i = 0; i < items.getAdapter().getCount(); ++i) {
            if(items.getAdapter().getItem(i).toString().equals(screen.getString(entry))) {
                items.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(entry));
    }

    /** The text of one section of the track info dialog, or null when the section is hidden. */
    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void waitForTrackInfo() {
        host.waitFor("the track info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensFromItsLauncherEntryAndPlaysATappedTrack() {
        List<ResolveInfo> entries = screen.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(screen.getPackageName()), 0);
        assertTrue(entries.stream().anyMatch(entry -> entry.activityInfo.name.equals(Audio596937.class.getName())));
        assertEquals(screen.getString(R.string.Audio596937_activity_title), screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The station's live stream.", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        AudioService service = host.get(AudioService.class);
        row(1).performClick();
        host.waitFor("playing", service::isPlaying);
        assertEquals("http://localhost:8879/episode1.mp3", service.getCurrentItem().url);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertEquals("3:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void controlBarPausesPlaysSkipsAndSeeks() {
        AudioService service = host.get(AudioService.class);
        row(0).performClick();
        host.waitFor("playing", service::isPlaying);

        click(R.id.pause);
        host.waitFor("paused", service::isPaused);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        host.waitFor("playing again", service::isPlaying);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.next);
        host.waitFor("the next track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 1);
        assertEquals("Evening Tune", text(R.id.track_title));
        click(R.id.prev);
        host.waitFor("the previous track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 0);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStoredAndReloaded() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat button cycles one, all, off; the menu then picks one.
        for(int toast : new int[]{R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.get(AudioService.class).getRepeatMode());

        controller.recreate();
        screen = controller.get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void menuSharesStopsAndHasNoRefreshForThisPlaylist() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        AudioService service = host.get(AudioService.class);
        row(2).performClick();
        host.waitFor("playing", service::isPlaying);

        // The now-playing text, then the stream's address.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Local Radio") + " http://localhost:8879/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor("stopped", service::isStopped);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheTaggedAssetShowsItsTags() {
        TagHost.install();
        trackMenu(0, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        assertEquals("Chime", info(R.id.title_text));
        assertEquals("lorroVio", info(R.id.artist_text));
        assertEquals("Placeholder Tones", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A chime shipped with the app.", info(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() {
        station.setSongTitle("Artist - Song");
        trackMenu(2, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        assertEquals("Local Radio\n\nArtist - Song", info(R.id.title_text));
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 32 kbps",
                info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
        assertEquals("The station's live stream.", info(R.id.description_text));
    }

    @Test
    public void trackInfoWithTheStationDownIsRememberedAndNotAskedAgain() throws Exception {
        station.stop();
        trackMenu(2, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        assertEquals("Local Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("http://localhost:8879/stream", screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        StationServer back = new StationServer(DeviceHost.STATION_PORT, null);
        back.start();
        try {
            trackMenu(2, R.string.audio_context_menu_track_info);
            waitForTrackInfo();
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
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        trackMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent manage = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, manage.getAction());
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(manage, Activity.RESULT_OK, null);

        // Storage refused: nothing is set. Granted, for the alarm: the track becomes the alarm sound.
        answerStorageRequest(false);
        assertNull(startedRingtoneService());
        MediaStoreHost.install();
        trackMenu(0, R.string.audio_context_menu_alarm_sound);
        answerStorageRequest(true);
        host.waitFor("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        try(InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM))) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/chime.mp3").toPath()), in.readAllBytes());
        }

        // A live stream says it can't.
        trackMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    /** The user's answer to the screen's storage request, handed back the way the system does. */
    private void answerStorageRequest(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        int answer = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if(granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer})),
                ClassParameter.from(String.class, "permission answer"));
        shadowOf(getMainLooper()).idle();
    }

    /** The user's choice on the system's "modify system settings" page. */
    private void canWriteSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private Intent startedRingtoneService() {
        Intent intent;
        while((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if(intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void shareFromTheTrackMenu() {
        trackMenu(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Evening Tune http://localhost:8879/episode1.mp3"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        trackMenu(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Chime"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
