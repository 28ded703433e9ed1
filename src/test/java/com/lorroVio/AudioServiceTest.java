/*
 * Tests the audio service under Robolectric. Each test binds the service directly, hands it a
 * playlist, then drives it with start intents through the service controller. It checks the shadow
 * player's data source, the service's getters and the local broadcasts the service sends. setUp
 * registers durations for one asset track and two remote URLs, keeps the shadow of each player the
 * service creates, and records every broadcast in one list that sent() filters. bind must run
 * before send or play, since both use the controller that bind creates. The last two tests also
 * run the playlist manager service on the LOAD intent that the service starts.
 */
package com.lorroVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The audio service bound and sent intents as the screens do. The host's part: the media player
 * is Robolectric's, given a duration for each source it is handed (asset sources are told apart
 * by their offset in the app's package).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.lorroVio.audio.action.";
    /**
     * Every extra read or written here is this prefix plus a suffix, for example EXTRA +
     * "TRACK_INDEX".
     */
    private static final String EXTRA = "com.lorroVio.extra.";
    /**
     * Remote track URLs; the shadow player resolves each one by the media info that setUp
     * registers under this exact string.
     */
    private static final String EP1 = "http://localhost:8879/ep1.mp3";
    private static final String EP2 = "http://localhost:8879/ep2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;
    private DataSource assetSource;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws IOException {
        // The listener stores the shadow of each player as it is created, so player always refers
        // to the latest one and source() reads what that player was handed.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Asset descriptors become data sources keyed by their start offset, so the asset opened
        // here and the one the service opens compare equal when both point at the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is closed at once; only its offset and length are needed afterwards.
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/tone.wav")) {
            assetSource = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // Durations are 500 ms for the asset, 1000 for EP1 and 2000 for EP2; the getDuration
        // asserts and finishTrack's wait depend on these numbers.
        ShadowMediaPlayer.addMediaInfo(assetSource, new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.lorroVio.broadcast." + name);
        }
        // A filter matches only when it holds every category of the intent, so broadcasts sent
        // with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver keeps every matching broadcast in arrival order; tests call
        // broadcasts.clear() to check only what follows.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Track i gets the title "Track i" and the type "remote" for http URLs, else "asset"; for
     * example, playlist("tone.wav", EP1) gives asset Track 0 and remote Track 1.
     */
    private static Playlist playlist(String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; ++i) {
            titles[i] = "Track " + i;
            types[i] = urls[i].startsWith("http") ? "remote" : "asset";
        }
        // This id and activity name are what later tests assert: the loaded playlist's id and the
        // notification's screen class.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio596879/playlist_0", "Tunes");
        expander.activityName = "com.lorroVio.Audio596879";
        return expander.addTracks(urls, titles, new String[urls.length], types).build();
    }

    /** Binds the service as the screens' onStart does and hands it the playlist. */
    private void bind(Playlist playlist) {
        Intent intent = new Intent("com.lorroVio.audio.action.START", null, app, AudioService.class);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // create() runs only onCreate; onBind is called by hand below, since nothing calls
        // bindService here.
        controller = Robolectric.buildService(AudioService.class, intent).create();
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(intent);
        // The binder's reference yields the instance, and assertSame checks that it is the
        // controller's own service.
        service = (AudioService) binder.serviceRef.get();
        assertSame(controller.get(), service);
        service.setPlaylist(playlist);
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    /** Runs a start intent through the service, as startService does, and lets it settle. */
    private void send(Intent intent) {
        // withIntent swaps in this intent, and each command gets a fresh start id, as successive
        // startService calls would.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs work the command posted, such as preparing and broadcasting, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private DataSource source() {
        return player.getDataSource();
    }

    /** The extra of each broadcast of one action so far, in order. */
    private List<String> sent(String action, String extra) {
        // Idles first so queued broadcasts are recorded; String.valueOf turns an int extra 400
        // into "400" and a missing extra into "null".
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.lorroVio.broadcast." + action)) {
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsAnAssetAndARemoteTrackByIndex() {
        bind(playlist("tone.wav", EP1));
        play(0);
        assertEquals(assetSource, source());
        // A single play sends two states: Preparing while the source loads, then Playing.
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Track 0"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        // The asset track is not streaming; the http track at index 1 is.
        assertFalse(service.isStreaming());
        assertEquals(500, service.getDuration());
        assertEquals("Track 0", service.getCurrentItem().title);

        play(1);
        assertEquals(DataSource.toDataSource(EP1), source());
        assertTrue(service.isStreaming());
        assertEquals(1, service.getPlaylist().getCurrentTrack());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.State.Playing, service.getPlaylist().state);
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        bind(playlist("tone.wav", EP1, EP2));
        play(1);
        // Seeking to 400 on EP1 (1000 ms) broadcasts the new position once.
        service.seekTo(400);
        assertEquals(List.of("400"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals(400, service.getCurrentPosition());
        // Playing the same index while paused resumes from 400 rather than starting over.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getCurrentPosition());

        // From track 1, next goes to 2 (EP2) and two previous steps return to 0, the asset.
        send(service.getNextAction());
        assertEquals(DataSource.toDataSource(EP2), source());
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(assetSource, source());
        assertEquals(0, service.getPlaylist().getCurrentTrack());

        // Cleared so that only the stop's broadcasts are checked.
        broadcasts.clear();
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // With no track loaded, the duration reads -1.
        assertEquals(-1, service.getDuration());
        assertEquals(List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
        // Stopping clears the now-playing text to an empty string.
        assertEquals(List.of(""), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // Advances the main looper clock by the track's duration, for example 500 ms for the
        // asset, so the shadow player reaches its end and completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration()));
    }

    @Test
    public void completionAdvancesAsTheRepeatModeSays() {
        Playlist playlist = playlist("tone.wav", EP1);
        bind(playlist);
        play(0);
        // With the default repeat mode, the end of track 0 starts EP1, and the end of the last
        // track stops the service.
        finishTrack();
        assertEquals(DataSource.toDataSource(EP1), source());
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode writes through to the same Playlist object that was handed to setPlaylist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        play(1);
        // Under ALL_TRACKS, the end of the last track wraps to track 0, the asset.
        finishTrack();
        assertEquals(assetSource, source());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, two completions in a row keep track 0 playing.
        finishTrack();
        finishTrack();
        assertEquals(0, playlist.getCurrentTrack());
        assertTrue(service.isPlaying());
        // Next still moves on while one track repeats.
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentTrack());
    }

    @Test
    public void shuffleChangesTheOrderNextFollows() {
        String[] urls = new String[12];
        for (int i = 0; i < urls.length; ++i) {
            urls[i] = "http://localhost:8879/t" + i + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Playlist playlist = playlist(urls);
        // Repeat is ALL_TRACKS so that next wraps at the end of the order wherever track 0 falls
        // in it.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        bind(playlist);
        // As the screen's setShuffleMode does to the service's playlist.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        play(0);
        List<Integer> order = new ArrayList<>();
        for (int i = 1; i < urls.length; ++i) {
            send(service.getNextAction());
            order.add(playlist.getCurrentTrack());
        }
        // Eleven next steps from track 0 reaching all 12 indices means no track came twice, and
        // the order must differ from 1 to 11 in sequence.
        Set<Integer> visited = new HashSet<>(order);
        visited.add(0);
        assertEquals(urls.length, visited.size());
        List<Integer> sequential = new ArrayList<>();
        for (int i = 1; i < urls.length; ++i) {
            sequential.add(i);
        }
        assertNotEquals(sequential, order);
    }

    @Test
    public void unplayableTrackBroadcastsError() {
        // EP2's source throws on loading; missing.wav has no registered media info.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("refused"));
        bind(playlist("missing.wav", EP2));
        play(0);
        // The error message is "Can't play " followed by the track title.
        assertEquals(List.of("Can't play Track 0"), sent("ERROR", "ERROR_MESSAGE"));
        broadcasts.clear();
        play(1);
        assertEquals(List.of("Can't play Track 1"), sent("ERROR", "ERROR_MESSAGE"));
        // After the failed track, the service broadcasts Stopped.
        assertEquals(List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationOpensThePlayingScreen() {
        bind(playlist("tone.wav"));
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Track 0", shadowOf(notification).getContentTitle());
        // The saved intent is the one wrapped by the notification's PendingIntent; its class comes
        // from activityName in playlist().
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals("com.lorroVio.Audio596879", screen.getComponent().getClassName());
    }

    /** PLAY of track 2 as the screen's download-then-play menu item builds it; returns the LOAD it starts. */
    private Intent playAfterLoad() {
        // Binding with no playlist means the PLAY below must first get one through its load
        // intent.
        bind(null);
        Intent load = Audio596879_PlaylistManager.createLoadIntent(app, "Audio596879_playlist.json");
        send(new Intent("com.lorroVio.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio596879/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio596879_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Track 2")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service stays stopped and fires the load intent, which Robolectric records as a
        // started service; getNextStartedService takes it.
        assertTrue(service.isStopped());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        return started;
    }

    /** Runs a LOAD through the playlist manager and lets its broadcasts arrive. */
    private static void runManager(Intent load) {
        ServiceController<Audio596879_PlaylistManager> manager =
                Robolectric.buildService(Audio596879_PlaylistManager.class, load).create().startCommand(0, 1);
        // Waits in real time, polling every 10 ms for up to ten seconds, until the manager has
        // stopped itself.
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(manager.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
        }
        // Then idles so the manager's broadcasts reach the audio service before the manager is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        manager.destroy();
    }

    @Test
    public void playWithALoadIntentLoadsThePlaylistFirst() throws Exception {
        // The playlist is saved first so the LOAD finds it; the service then plays index 2, EP2,
        // as the PLAY's extra asked.
        new Playlist.PlaylistLoader(playlist("tone.wav", EP1, EP2)).save(app, "Audio596879_playlist.json");
        runManager(playAfterLoad());
        assertTrue(service.isPlaying());
        assertEquals("Audio596879/playlist_0", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentTrack());
        assertEquals(DataSource.toDataSource(EP2), source());
    }

    @Test
    public void aLoadThatFindsNoPlaylistEndsTheWaitAndNothingPlaysLater() throws Exception {
        Intent load = playAfterLoad();
        runManager(load);
        // With no saved file, the load broadcasts this error.
        assertEquals(List.of("The playlist could not be loaded"), sent("ERROR", "ERROR_MESSAGE"));

        // The screen's own LOAD later, once the playlist is saved.
        new Playlist.PlaylistLoader(playlist("tone.wav", EP1, EP2)).save(app, "Audio596879_playlist.json");
        // Running the same LOAD after saving starts nothing, because the pending play ended with
        // the first failed load.
        runManager(load);
        assertTrue(service.isStopped());
    }
}
