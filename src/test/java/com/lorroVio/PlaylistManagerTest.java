/*
 * Drives the four playlist manager services through their SAVE, LOAD, EXPAND and CANCEL actions
 * under Robolectric, and checks the local broadcasts and stored status each leaves. setUp serves a
 * fixed RSS feed from an HttpServer on the loopback interface and registers one receiver for all
 * four managers' broadcast names. await then takes matching intents out of the shared list while
 * it idles the main looper. The feed handler's two latches and its status code let a test see when
 * a fetch has begun, hold its response, or make it fail. Each test starts a manager with a
 * ServiceController, waits for its broadcast and destroys the controller.
 */
package com.lorroVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' actions, each started by its intent as the screens start it and run on the
 * service's worker thread. The feed of Audio596879's playlist is served on localhost:8879, where
 * its track arrays point.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Equals prefix(Audio596879_PlaylistManager.class): "com.lorroVio." plus the simple name with
     * its underscore turned into a dot, plus a trailing dot.
     */
    private static final String PREFIX = "com.lorroVio.Audio596879.PlaylistManager.";
    /**
     * Extra keys share this one prefix for all four managers, unlike the actions and broadcasts.
     */
    private static final String EXTRA = "com.lorroVio.PlaylistManager.extra.";
    private static final String FILE = "Audio596879_playlist.json";
    /**
     * 86,400,000 ms is the max age for loads, so a file saved just now is fresh and one dated two
     * days back is stale.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    /**
     * Two items carry an enclosure URL and the third has none; the expanded playlist that
     * assertExpanded checks ends with the second episode.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Local Podcast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8879/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:8879/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper, and await removes each intent it returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * The server thread reads this for every response, and the failures test sets it to 500.
     */
    private volatile int feedStatus = 200;
    /**
     * The handler counts this down as soon as a request arrives, so the cancel test knows a fetch
     * is under way.
     */
    private volatile CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * A count of 0 lets the handler answer at once; the cancel test swaps in a latch of 1 to hold
     * the response.
     */
    private volatile CountDownLatch feedRelease = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // The managers keep their playlist in a static field, which outlives a test.
        Audio596879_PlaylistManager.setCurrentPlaylist(null);
        // The port is fixed because the feed's enclosure URLs name it. A backlog of 0 makes
        // HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8879), 0);
        server.createContext("/feed.xml", exchange -> {
            feedRequested.countDown();
            try {
                // The wait is bounded at 10 seconds, so a latch that is never released cannot hang
                // the server thread.
                feedRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the feed is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // The feed body is sent with whatever status is set, so a 500 also carries a valid
            // feed.
            exchange.sendResponseHeaders(feedStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Four prefixes times five names come to 20 actions, so one receiver hears every manager.
        for (String prefix : Arrays.asList(PREFIX, Audio596937_PlaylistManager.getActionPrefix(),
                Audio596938_PlaylistManager.getActionPrefix(), Audio596950_PlaylistManager.getActionPrefix())) {
            for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // A filter only matches an intent when the filter holds all of that intent's categories,
        // so the default category is added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Each manager keeps its own playlist, so all four are cleared.
        Audio596879_PlaylistManager.setCurrentPlaylist(null);
        Audio596937_PlaylistManager.setCurrentPlaylist(null);
        Audio596938_PlaylistManager.setCurrentPlaylist(null);
        Audio596950_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // This releases a handler that the cancel test may still hold, so its exchange can end.
        feedRelease.countDown();
        // stop(0) does not wait for exchanges to finish, and it frees port 8879 for the next
        // test's bind.
        server.stop(0);
    }

    private static String prefix(Class<?> manager) {
        // For example, Audio596937_PlaylistManager gives
        // "com.lorroVio.Audio596937.PlaylistManager.". Without its last dot, the same string names
        // that manager's preferences.
        return "com.lorroVio." + manager.getSimpleName().replace('_', '.') + ".";
    }

    private static Intent request(Class<?> manager, String action) {
        // This is an explicit intent with no data, such as
        // "com.lorroVio.Audio596879.PlaylistManager.action.SAVE" aimed at that class.
        return new Intent(prefix(manager) + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    private static Intent request(String action) {
        return request(Audio596879_PlaylistManager.class, action);
    }

    private static Intent expandRequest(Class<?> manager, boolean save) {
        // Every manager gets Audio596879's arrays and the same "expanded.json", so all of them
        // expand the same template; the save flag decides whether PLAYLIST_SAVED follows.
        return request(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596879_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596879_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596879_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596879_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private static Intent loadRequest(Class<?> manager, String fileName, long maxAge) {
        return request(manager, "LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the manager with the intent, as the system does for startService. */
    private static <T extends android.app.Service> ServiceController<T> start(Class<T> manager, Intent intent) {
        // The start id is 1; later commands to the same controller pass 2 and 3.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** Runs one action of Audio596879's manager and returns its last broadcast (of the given action). */
    private Intent run(Intent intent, String action) {
        ServiceController<?> controller = start(Audio596879_PlaylistManager.class, intent);
        try {
            return await(action);
        } finally {
            // Destroying in finally stops the service even when await fails.
            controller.destroy();
        }
    }

    private Intent await(String action) {
        // This polls for up to 10 seconds, and each pass idles the main looper so that posted
        // broadcasts reach the receiver.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // Matching is by suffix, so "ERROR" catches any manager's error. "PLAYLIST_LOADED"
                // does not match "PLAYLIST_NOT_LOADED", whose last 15 characters differ.
                if (intent.getAction().endsWith(action)) {
                    // The loop returns straight after the removal, so the list is not iterated
                    // again after it has changed.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + action + " broadcast");
        return null;
    }

    private static Playlist twoTracks() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio596879/playlist_0", "Tunes")
                .addTracks(new String[]{"track1.mp3", "http://localhost:8879/ep1.mp3"},
                        new String[]{"Morning Tune", "Episode 1"}, new String[]{"Shipped", "Remote"},
                        new String[]{"asset", "remote"}).build();
        // The current track and repeat mode are set so that saveThenLoadFresh can check that a
        // load restores them.
        playlist.setCurrentTrack(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return playlist;
    }

    @Test
    public void saveThenLoadFresh() {
        Audio596879_PlaylistManager.setCurrentPlaylist(twoTracks());
        // The saved broadcast echoes the file name it was given.
        Intent saved = run(request("SAVE").putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_SAVED");
        assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio596879_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Clearing the playlist makes the next playlist come only from the file.
        Audio596879_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(loadRequest(Audio596879_PlaylistManager.class, FILE, ONE_DAY), "PLAYLIST_LOADED");
        assertEquals("Audio596879/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was saved moments ago, well inside ONE_DAY, so it loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio596879_PlaylistManager.readStatus(app));
        Playlist playlist = Audio596879_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("Tunes", playlist.title);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("http://localhost:8879/ep1.mp3", playlist.getItem(1).url);
        assertEquals("Episode 1", playlist.getItem(1).title);
        assertEquals(1, playlist.getCurrentTrack());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void loadOfStaleOrMissingPlaylistIsNotLoaded() throws Exception {
        // Nothing has been saved yet in this test, so the load reports NOT_FOUND.
        Intent missing = run(loadRequest(Audio596879_PlaylistManager.class, FILE, ONE_DAY), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio596879_PlaylistManager.readStatus(app));

        // This writes the file directly, without the service, so its timestamp can be edited
        // below.
        new Playlist.PlaylistLoader(twoTracks()).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp two days back exceeds the one-day max age, which gives STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Intent stale = run(loadRequest(Audio596879_PlaylistManager.class, FILE, ONE_DAY), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio596879_PlaylistManager.readStatus(app));
        // A stale load leaves the current playlist unset.
        assertNull(Audio596879_PlaylistManager.getCurrentPlaylist());

        // A max age of 0, as the load intent for playing after a download has, takes any age.
        run(Audio596879_PlaylistManager.createLoadIntent(app, FILE), "PLAYLIST_LOADED");
        assertEquals(2, Audio596879_PlaylistManager.getCurrentPlaylist().size());
    }

    /** The template as the screen's expandPlaylist builds it. */
    private Playlist template() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.storageDirectory = "Audio596879/playlist_0";
        // The playlist id checked by assertExpanded comes from the storage directory set above.
        builder.forcedSource = Playlist.Source.AUTOMATIC;
        builder.activityName = "com.lorroVio.Audio596879";
        return builder.build();
    }

    private static void assertExpanded(Playlist playlist) {
        assertEquals("Audio596879/playlist_0", playlist.id);
        assertEquals("com.lorroVio.Audio596879", playlist.activityName);
        // Four items: the first is an asset, the second a live stream, and the fourth the feed's
        // second episode with its enclosure URL, title and description.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).type.isLiveStream());
        AudioItem episode = playlist.getItem(3);
        assertEquals("http://localhost:8879/ep2.mp3", episode.url);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        assertEquals(AudioItem.Type.REMOTE, episode.type);
    }

    @Test
    public void expandReadsTheFeedAndSavesWhenAsked() throws Exception {
        // Expanding is only tested for arrays the Playlist class reports as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio596879_track_types, R.array.Audio596879_track_files));
        Audio596879_PlaylistManager.setCurrentPlaylist(template());
        ServiceController<?> controller = start(Audio596879_PlaylistManager.class, expandRequest(Audio596879_PlaylistManager.class, true));
        Intent expanded = await("PLAYLIST_EXPANDED");
        assertEquals("Audio596879/playlist_0", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertExpanded(Audio596879_PlaylistManager.getCurrentPlaylist());
        // PLAYLIST_SAVED is awaited after PLAYLIST_EXPANDED because save=true was passed.
        assertEquals("expanded.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        controller.destroy();
        assertEquals(PlaylistStatus.SAVED, Audio596879_PlaylistManager.readStatus(app));

        // Reading expanded.json back without the service shows that the saved file holds the
        // expanded content.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        assertExpanded(loader.toPlaylist(app));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // This holds the feed response until the cancel has been sent.
        feedRelease = new CountDownLatch(1);
        Audio596879_PlaylistManager.setCurrentPlaylist(template());
        ServiceController<Audio596879_PlaylistManager> controller =
                start(Audio596879_PlaylistManager.class, expandRequest(Audio596879_PlaylistManager.class, true));
        // Waiting here ensures the cancel arrives while the expand is mid-fetch rather than before
        // it starts.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        // Start id 2 goes to the same service instance that is running the expand.
        controller.withIntent(request("CANCEL")).startCommand(0, 2);
        // The response is released so the fetch can finish and the expand can notice the cancel.
        feedRelease.countDown();
        Intent error = await("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio596879/playlist_0", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio596879_PlaylistManager.readStatus(app));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing else was broadcast after the error, neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED.
        assertTrue(broadcasts.isEmpty());
        // The file is not written, even though the expand asked for a save.
        assertFalse(new File(app.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void failuresBroadcastErrorWithTheStatus() {
        // A LOAD with no file name fails with ERROR_LOADING.
        Intent noName = run(request("LOAD"), "ERROR");
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio596879_PlaylistManager.readStatus(app));

        // setUp cleared the current playlist, so this SAVE has nothing to write; its error still
        // echoes the file name.
        Intent nothingToSave = run(request("SAVE").putExtra(EXTRA + "FILENAME", FILE), "ERROR");
        assertEquals("ERROR_SAVING", nothingToSave.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, nothingToSave.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio596879_PlaylistManager.readStatus(app));

        // With no current playlist there is no template to expand.
        Intent nothingToExpand = run(expandRequest(Audio596879_PlaylistManager.class, false), "ERROR");
        assertEquals("ERROR_EXPANDING", nothingToExpand.getStringExtra(EXTRA + "STATUS"));

        // With a 500 status and a template set, the expand fails on the feed; the error carries
        // the playlist id, and nothing is saved.
        feedStatus = 500;
        Audio596879_PlaylistManager.setCurrentPlaylist(template());
        Intent feedFailed = run(expandRequest(Audio596879_PlaylistManager.class, true), "ERROR");
        assertEquals("ERROR_EXPANDING", feedFailed.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio596879/playlist_0", feedFailed.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio596879_PlaylistManager.readStatus(app));
        assertFalse(new File(app.getFilesDir(), "expanded.json").exists());
    }

    private static void setCurrentPlaylist(Class<?> manager, Playlist playlist) {
        // Any class other than the first three falls through to Audio596950's setter.
        if (manager == Audio596879_PlaylistManager.class) {
            Audio596879_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (manager == Audio596937_PlaylistManager.class) {
            Audio596937_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (manager == Audio596938_PlaylistManager.class) {
            Audio596938_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio596950_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /** An expand handled after a cancel reports its cancellation once, and nothing after it. */
    @Test
    public void expandAfterACancelReportsOnlyTheCancellation() {
        for (Class<? extends android.app.Service> manager : Arrays.asList(Audio596879_PlaylistManager.class,
                Audio596937_PlaylistManager.class, Audio596938_PlaylistManager.class, Audio596950_PlaylistManager.class)) {
            setCurrentPlaylist(manager, template());
            // CANCEL comes first as start id 1, the EXPAND follows as 2 and the LOAD as 3, all on
            // one service instance.
            ServiceController<?> controller = start(manager, request(manager, "CANCEL"));
            controller.withIntent(expandRequest(manager, false)).startCommand(0, 2);
            // A load without a file name fails at once: its error comes next.
            controller.withIntent(request(manager, "LOAD")).startCommand(0, 3);
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            // The second ERROR must be the load's, so the expand sent no further error after its
            // cancellation. The manager's name labels the assertion's failure message.
            assertEquals(manager.getSimpleName(), "ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            controller.destroy();
        }
    }

    /** The other three managers: their own actions, broadcasts and preferences, and their renamed calls. */
    @Test
    public void otherManagersExpandSaveAndLoad() {
        List<Class<? extends android.app.Service>> managers = Arrays.asList(Audio596937_PlaylistManager.class,
                Audio596938_PlaylistManager.class, Audio596950_PlaylistManager.class);
        for (Class<? extends android.app.Service> manager : managers) {
            setCurrentPlaylist(manager, template());
            String prefix = prefix(manager);
            ServiceController<?> controller = start(manager, expandRequest(manager, true));
            // The full action is compared, which shows each manager broadcasts under its own
            // prefix and not Audio596879's.
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", await("PLAYLIST_EXPANDED").getAction());
            assertEquals(prefix + "broadcast.PLAYLIST_SAVED", await("PLAYLIST_SAVED").getAction());
            controller.destroy();

            // The file saved just now loads fresh within ONE_DAY.
            controller = start(manager, loadRequest(manager, "expanded.json", ONE_DAY));
            Intent loaded = await("PLAYLIST_LOADED");
            controller.destroy();
            assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            // The id is still Audio596879's because all managers expand the same template.
            assertEquals("Audio596879/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = manager == Audio596937_PlaylistManager.class ? Audio596937_PlaylistManager.getCurrentPlaylist()
                    : manager == Audio596938_PlaylistManager.class ? Audio596938_PlaylistManager.getCurrentPlaylist()
                    : Audio596950_PlaylistManager.getCurrentPlaylist();
            assertExpanded(playlist);
            // Mode 0 is MODE_PRIVATE, and the status is stored as its name under the key STATUS.
            assertEquals("FRESH", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
            // Deleting the file, which assertTrue requires to exist, leaves none for the next
            // manager's expand and load.
            assertTrue(new File(app.getFilesDir(), "expanded.json").delete());
        }
    }
}
