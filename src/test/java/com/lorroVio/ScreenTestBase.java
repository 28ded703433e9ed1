package com.lorroVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import station.StationServer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: {@link DeviceHost} with the station stand-in up, the screen under
 * test (closed after each test), and the user's moves on it and on its dialogs, with the checks
 * every screen has to pass on the way.
 */
abstract class ScreenTestBase<A extends Activity> {

    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    final Application app = RuntimeEnvironment.getApplication();
    DeviceHost host;
    StationServer station;
    ActivityController<A> controller;
    A screen;

    @Before
    public void startHost() throws Exception {
        host = new DeviceHost();
        station = host.startStation();
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** Opens the screen from its entry among the app's launcher entries. */
    void launch(Class<A> type) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(main, 0).stream()
                .anyMatch(entry -> entry.activityInfo.name.equals(type.getName())));
        controller = Robolectric.buildActivity(type, main.setClassName(app, type.getName())).setup();
        screen = controller.get();
    }

    /** The screen as it comes back after a configuration change. */
    void recreate() {
        controller.recreate();
        screen = controller.get();
    }

    /**
     * Opens the screen with a track to play, as a shortcut would: it plays, and once the user has
     * gone on to the next track, the screen recreated by a rotation does not play it again.
     */
    void autoPlayTrackPlaysOnce(Class<A> type) {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        AudioService service = host.get(AudioService.class);
        host.waitFor("the requested track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 0);
        click(R.id.next);
        host.waitFor("the next track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == 1);
        recreate();
        idleFor(100);
        assertEquals(1, service.getPlaylist().getCurrentTrack());
    }

    /** The options menu of the recreated screen, prepared to be shown. */
    Menu reloadedMenu() {
        recreate();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the playlist has its items, then lets the list lay them out. */
    void waitForList(int items) {
        host.waitFor("the expanded playlist", () -> {
            RecyclerView.Adapter adapter = list().getAdapter();
            return adapter != null && adapter.getItemCount() == items;
        });
        idleFor(100);
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    void assertRowTitles(String... titles) {
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(i, R.id.row_title));
        }
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    void assertToast(int message) {
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The text of the share intent the screen started last. */
    String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps the row: its track plays, showing its title, its length and the pause button. */
    AudioService play(int position, String title) {
        AudioService service = host.get(AudioService.class);
        row(position).performClick();
        host.waitFor("playing", service::isPlaying);
        assertEquals(title, text(R.id.track_title));
        assertEquals("3:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        return service;
    }

    /**
     * Drives the playing track with the control bar: pause (the play button comes back and the
     * time blinks), play, next (which shows its title) and back, and a seek to 1:01.
     */
    void controlBar(AudioService service, int track, String nextTitle) {
        String title = text(R.id.track_title);
        click(R.id.pause);
        host.waitFor("paused", service::isPaused);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        for (int shown : new int[]{View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            idleFor(500);
            assertEquals(shown, visibility(R.id.time_current));
        }
        click(R.id.play);
        host.waitFor("playing again", service::isPlaying);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.next);
        host.waitFor("the next track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == track + 1);
        assertEquals(nextTitle, text(R.id.track_title));
        click(R.id.prev);
        host.waitFor("the previous track", () -> service.isPlaying() && service.getPlaylist().getCurrentTrack() == track);
        assertEquals(title, text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    /** Stops from the menu: the screen shows no track and offers play. */
    void stop(AudioService service) {
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor("stopped", service::isStopped);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    /** The shuffle button turns shuffle on and the repeat button cycles one, all, off, each toasted. */
    void shuffleOnAndCycleRepeat() {
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        for (int toast : new int[]{R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            click(R.id.indicator_repeat);
            assertToast(toast);
        }
    }

    /**
     * Picks the repeat mode from the menu, which the service takes; the recreated screen's menu
     * then has it and shuffle on checked.
     */
    Menu repeatFromMenuStoredAndReloaded(int item, Playlist.RepeatMode mode) {
        shadowOf(screen).clickMenuItem(item);
        assertEquals(mode, host.get(AudioService.class).getRepeatMode());
        Menu menu = reloadedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(item).isChecked());
        return menu;
    }

    /** Long-presses the row and picks the entry of the track menu. */
    void choose(int position, int entry) {
        list().scrollToPosition(position);
        idleFor(100);
        row(position).performLongClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(entry).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(entry));
    }

    /** Waits for the track info dialog and returns it. */
    Dialog trackInfo() {
        host.waitFor("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text the dialog shows under the view id, null when that part is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text the dialog shown last shows under the view id, null when that part is hidden. */
    static String info(int id) {
        return shown(ShadowDialog.getLatestDialog(), id);
    }

    static void assertShows(Dialog info, String title, String artist, String album,
                            String year, String station, String description) {
        assertEquals(title, shown(info, R.id.title_text));
        assertEquals(artist, shown(info, R.id.artist_text));
        assertEquals(album, shown(info, R.id.album_text));
        assertEquals(year, shown(info, R.id.year_text));
        assertEquals(station, shown(info, R.id.shoutcast_text));
        assertEquals(description, shown(info, R.id.description_text));
    }

    /** Presses the positive button of the dialog shown last. */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses OK on the screen's permission dialog, after checking its message. */
    void okOnDialog(int message) {
        assertEquals(screen.getString(message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ok();
    }

    /** The app's mode for modifying system settings, as the settings screen records it. */
    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The settings step of setting a sound: OK on the screen's explanation, then the system's
     * page for modifying system settings, where the user allows it.
     */
    void allowWriteSettings() {
        okOnDialog(R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.lorroVio", settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** The user's answer in the system's permission dialog, handed back as the system does. */
    void answerStorageRequest(boolean granted) {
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
        idle();
    }

    /** Waits until the type's default sound is a copy of the chime (the asset, or the episodes). */
    void assertDefaultSoundIsTheChime(int type) throws Exception {
        host.waitFor("the default sound", () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/chime.mp3").toPath()),
                    in.readAllBytes());
        }
    }
}
