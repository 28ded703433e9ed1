/*
 * Exercises AudioCacheService the way the screens use it, through action intents and through its
 * binder, against an HttpServer on a loopback port picked at start. The request path's ending
 * selects the server's behaviour: a 404, an HTML page, a slow trickle, or a body whose second half
 * waits on a latch. The test takes the system's part. runStartedServices drains the intents the
 * service has started and runs each one in a controller, and await repeats that while idling the
 * main looper until a condition holds. A local broadcast receiver records every cache broadcast in
 * order, for broadcast() to read back later. Each controller goes into created so that tearDown
 * destroys it; a test that destroys one itself removes it from that list first.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache service's actions, started by intents and through its binder as the screens do,
 * against files served on localhost. The test plays the system's part: it runs the services the
 * cache service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * This is the body length of every normal file. Tests expect it as the cached file's length and
   * as the notification's progress maximum.
   */
  private static final int SIZE = 40000;

  private Application app;
  private HttpServer server;
  private String base;
  /** Holds back the second half of /gated.mp3. */
  private final CountDownLatch gate = new CountDownLatch(1);
  /**
   * Kept in arrival order; endProcess and some tests clear it so that later checks see only new
   * broadcasts.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /** One running instance per service class, as the system keeps. */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Every controller the test builds goes here, so that tearDown can destroy whatever a test
   * leaves running.
   */
  private final List<ServiceController<? extends Service>> created = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LocalBroadcastManager delivers asynchronous broadcasts on the main looper, so this list
      // grows only when the looper is idled, as await does.
      broadcasts.add(intent);
    }
  };
  /**
   * Increased for each startCommand across all services, so every start within a test gets its own
   * id.
   */
  private int startId;

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    // The system creates the manifest's providers at process start; Robolectric leaves it to us.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets the slow and gated handlers block without holding up the other requests
    // served in the same test.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Normal bodies are SIZE zero bytes; only the page path replaces the body with a short HTML
      // document.
      byte[] body = new byte[SIZE];
      int code = 200;
      if(path.endsWith("missing.mp3"))
        code = 404;
      else if(path.endsWith("page.mp3")) {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        body = "<html></html>".getBytes();
      } else
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      boolean slow = path.endsWith("slow.mp3");
      // A length of -1 tells HttpServer to send no body, as for the 404. The slow file declares
      // 100 × 40000 = 4,000,000 bytes, which matches the hundred writes below.
      exchange.sendResponseHeaders(code, code != 200 ? -1 : slow ? 100L * SIZE : body.length);
      try(OutputStream out = exchange.getResponseBody()) {
        if(slow) {
          // A trickle that lasts far longer than the test, until the client goes away.
          for(int i = 0; i < 100; ++i) {
            out.write(body);
            out.flush();
            // At 50 ms per chunk, the full body takes about five seconds.
            Thread.sleep(50);
          }
        } else if(path.endsWith("gated.mp3")) {
          // The client receives 20000 bytes, then waits until a test or tearDown counts down the
          // gate. After 20 s the rest is sent anyway.
          out.write(body, 0, SIZE / 2);
          out.flush();
          gate.await(20, TimeUnit.SECONDS);
          out.write(body, SIZE / 2, SIZE / 2);
        } else if(code == 200)
          out.write(body);
      } catch(InterruptedException e) { }
    });
    server.start();
    // The port is read back after start, because port 0 asks the system for a free one.
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    IntentFilter filter = new IntentFilter();
    for(String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
      filter.addAction("com.lorroVio.AudioCache.broadcast." + action);
    // An intent with no categories matches either way; adding DEFAULT also lets broadcasts that
    // carry that category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    // The gate is released before the server stops, so a handler still waiting on it can finish
    // instead of sitting out its 20 s timeout.
    gate.countDown();
    server.stop(0);
    // The broadcast manager outlives the test's application: leave no receiver registered.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for(ServiceController<? extends Service> controller : created)
      controller.destroy();
  }

  private <T extends Service> ServiceController<T> create(Class<T> type, Intent intent) {
    ServiceController<T> controller = Robolectric.buildService(type, intent).create();
    created.add(controller);
    return controller;
  }

  private ServiceController<AudioCacheService> newCacheService() {
    return create(AudioCacheService.class, null);
  }

  /** Binds as the screens' cache connection does. */
  private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
    // Goes through the binder's serviceRef rather than the controller, so the test uses the same
    // object a bound screen would.
    LocalBinder binder = (LocalBinder)controller.get().onBind(new Intent());
    return (AudioCacheService)binder.serviceRef.get();
  }

  private void start(ServiceController<AudioCacheService> controller, String action, String url) {
    Intent intent = new Intent("com.lorroVio.AudioCache.action." + action, null, app, AudioCacheService.class);
    // The URL extra may be null, as for SAVE_CACHE, which needs no URL.
    intent.putExtra("com.lorroVio.extra.FROM_URI", url);
    controller.withIntent(intent).startCommand(0, ++startId);
  }

  /** Runs the services started so far, as the system would. */
  @SuppressWarnings("unchecked")
  private void runStartedServices() {
    Intent intent;
    // Started intents are drained until none remain, including any that a service started while it
    // was being run in this loop.
    while((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<? extends Service> type;
      try {
        type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
      } catch(ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      ServiceController<? extends Service> controller = running.get(type);
      // Only FileDownloader is reused: a second download intent goes to the instance already held
      // in running. Every other type gets a new controller for each intent.
      if(controller == null || type != FileDownloader.class) {
        controller = create(type, intent);
        running.put(type, controller);
      }
      controller.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /** Runs started services and the main looper until the condition holds. */
  private void await(String what, BooleanSupplier condition) {
    // With up to 1000 rounds and a 10 ms sleep each, the wait lasts at least 10 s before it fails.
    for(int i = 0; i < 1000; ++i) {
      runStartedServices();
      shadowOf(Looper.getMainLooper()).idle();
      if(condition.getAsBoolean()) return;
      try { Thread.sleep(10); } catch(InterruptedException e) { }
    }
    // The failure message lists each recorded broadcast's action and extras, so a timeout shows
    // what the service did report.
    StringBuilder seen = new StringBuilder();
    for(Intent intent : broadcasts)
      seen.append(intent.getAction()).append(intent.getExtras()).append('\n');
    fail("timed out waiting for " + what + "; broadcasts:\n" + seen);
  }

  private List<String> broadcast(String action, String extra) {
    List<String> values = new ArrayList<>();
    for(Intent intent : broadcasts)
      if(intent.getAction().equals("com.lorroVio.AudioCache.broadcast." + action))
        values.add(intent.getStringExtra(extra));
    return values;
  }

  private String[] cacheFolder(AudioCacheService service) {
    String[] names = new File(service.getFolderPath()).list();
    // File.list returns null when the folder does not exist; an empty array keeps the length
    // checks valid.
    return names != null ? names : new String[0];
  }

  /** A new cache service with a DOWNLOAD intent for each URL. */
  private ServiceController<AudioCacheService> download(String... urls) {
    ServiceController<AudioCacheService> controller = newCacheService();
    for(String url : urls)
      start(controller, "DOWNLOAD", url);
    return controller;
  }

  @Test
  public void downloadsTwoUrlsWithProgressThenAnswersAlreadyInCache() {
    // The second URL is the gated one, so one download stays half done and its progress can be
    // seen.
    String first = base + "first.mp3", second = base + "gated.mp3";
    ServiceController<AudioCacheService> controller = download(first, second);
    AudioCacheService service = controller.get();

    NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Waits until the download notification shows progress above zero, which can only happen while
    // the gated body is held back.
    await("progress of the second download", () -> {
      Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
    });
    assertEquals(SIZE, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                         .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    // Releasing the gate lets the second download finish.
    gate.countDown();
    await("both downloads", () -> broadcast("DOWNLOADED", "com.lorroVio.extra.FROM_URI").size() == 2);

    // DOWNLOADED broadcasts arrive in the same order the URLs were requested.
    assertEquals(List.of(first, second), broadcast("DOWNLOADED", "com.lorroVio.extra.FROM_URI"));
    for(String url : new String[] {first, second}) {
      CacheItem item = service.getItem(url);
      assertEquals(CacheItem.Status.DOWNLOADED, item.status);
      assertTrue(item.pinned);
      File file = new File(service.getPath(url));
      assertEquals(new File(service.getFolderPath()), file.getParentFile());
      assertEquals(SIZE, file.length());
    }
    // Exactly two entries means the folder holds only the finished files and nothing else.
    assertEquals(2, cacheFolder(service).length);
    assertTrue(shadowOf(service).isForegroundStopped());

    // No await is needed: the answer for an already cached URL is recorded by the time
    // startCommand returns, and no service is started.
    start(controller, "DOWNLOAD", first);
    assertEquals(List.of(first), broadcast("ALREADY_IN_CACHE", "com.lorroVio.extra.FROM_URI"));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void notFoundAndHtmlAnswersEndInErrorWithNothingCached() {
    String missing = base + "missing.mp3", page = base + "page.mp3";
    // The 404 fails on its status code and the page fails on its content type; both are reported
    // under the FILE extra.
    AudioCacheService service = download(missing, page).get();
    await("two errors", () -> broadcast("ERROR", "com.lorroVio.extra.FILE").size() == 2);

    assertEquals(List.of(missing, page), broadcast("ERROR", "com.lorroVio.extra.FILE"));
    List<String> errors = broadcast("ERROR", "com.lorroVio.extra.ERROR_MESSAGE");
    assertTrue(errors.get(0), errors.get(0).contains("404"));
    assertTrue(errors.get(1), errors.get(1).contains("text/html"));
    assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
    assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
    assertFalse(service.isCached(missing) || service.isCached(page));
    assertEquals(0, cacheFolder(service).length);
  }

  @Test
  public void cancelDownloadStopsARunningDownload() {
    // Goes through the binder rather than an intent, as a screen does when requesting a download.
    AudioCacheService service = bind(newCacheService());
    String url = base + "slow.mp3";
    assertTrue(service.requestDownload(url));
    // The wait includes the temporary file having bytes, so the cancel hits a transfer that is in
    // progress.
    await("the download to run", () -> service.getItem(url).status == CacheItem.Status.DOWNLOADING
                                       && new File(service.getTempPath(url)).length() > 0);

    service.cancelDownload(url);
    await("the cancel", () -> service.getItem(url).status == CacheItem.Status.CANCELLED);
    assertEquals(0, cacheFolder(service).length);
    assertTrue(broadcast("DOWNLOADED", "com.lorroVio.extra.FROM_URI").isEmpty());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() {
    String url = base + "first.mp3";
    ServiceController<AudioCacheService> controller = download(url);
    AudioCacheService service = controller.get();
    await("the download", () -> service.isCached(url));
    File file = new File(service.getPath(url));
    assertTrue(file.exists());

    // Deleting a local file needs no network.
    ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The active network is saved and then set to null, so the deletion runs with no network; the
    // saved value is put back before downloading again.
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    start(controller, "DELETE", url);
    await("the deletion", () -> !broadcast("DELETED", "com.lorroVio.extra.FROM_URI").isEmpty());
    assertFalse(file.exists());
    assertEquals(List.of(file.getPath()), broadcast("DELETED", "com.lorroVio.extra.TO_PATH"));
    assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    assertFalse(service.isCached(url));

    // A deletion that ends after the service is destroyed is still reported.
    shadowOf(connectivity).setActiveNetworkInfo(network);
    // For the second deletion the test collects AsyncTask work instead of running it, destroys the
    // service, and only then runs the collected tasks.
    start(controller, "DOWNLOAD", url);
    await("the download again", () -> service.isCached(url));
    List<Runnable> deletions = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(deletions::add);
    start(controller, "DELETE", url);
    controller.destroy();
    // The controller is removed from created so that tearDown does not destroy it a second time.
    created.remove(controller);
    deletions.forEach(Runnable::run);
    await("the second deletion", () -> broadcast("DELETED", "com.lorroVio.extra.FROM_URI").size() == 2);
    assertFalse(file.exists());
  }

  @Test
  public void pastTheCacheSizeTheLeastRecentlyUsedItemIsDroppedWithItsFile() {
    String url = base + "first.mp3";
    AudioCacheService service = bind(download(url));
    await("the download", () -> service.isCached(url));
    File file = new File(service.getPath(url));
    // Adding DEFAULT_CACHE_SIZE queued entries after the downloaded one puts the cache one entry
    // over its size. The downloaded item, used longest ago, is dropped, while the first added
    // entry is kept.
    for(int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE; ++i)
      service.setStatus(base + i + ".mp3", CacheItem.Status.QUEUED);
    await("the drop", () -> broadcast("DELETED", "com.lorroVio.extra.FROM_URI").contains(url));
    assertFalse(file.exists());
    assertFalse(service.isTracked(url));
    assertTrue(service.isTracked(base + "0.mp3"));
  }

  /** Switches a new service to a cache and downloads a URL into it, which also saves the cache. */
  private ServiceController<AudioCacheService> downloadInto(String cacheName, String url) {
    ServiceController<AudioCacheService> controller = newCacheService();
    AudioCacheService service = bind(controller);
    // The switch comes before the download, so the item and the later save belong to the named
    // cache.
    service.switchCache(cacheName);
    start(controller, "DOWNLOAD", url);
    await("the download and the save", () -> service.isCached(url)
                                              && broadcast("SAVED", "com.lorroVio.extra.FILENAME").contains(cacheName));
    return controller;
  }

  /** Ends a service and forgets its caches, as when the process ends. */
  private void endProcess(ServiceController<AudioCacheService> controller, String cacheName) {
    // The service is destroyed and its controller removed from created, so tearDown does not
    // destroy it again.
    controller.destroy();
    created.remove(controller);
    // Pending started intents are dropped so that none reach the next service.
    while(shadowOf(app).getNextStartedService() != null) { }
    running.clear();
    // Dropping the registered map forces a later load or merge to read the saved file instead of
    // the copy in memory.
    AudioCacheService.registerMap(cacheName, null);
    broadcasts.clear();
  }

  @Test
  public void saveCacheThenLoadCacheInANewServiceRestoresTheItems() {
    String name = "saved.dat", url = base + "first.mp3", other = base + "other.mp3";
    ServiceController<AudioCacheService> controller = downloadInto(name, url);
    AudioCacheService service = bind(controller);
    // A playback position and a second item with its own status are added, to check that the save
    // keeps more than downloaded files.
    service.setPlaybackPosition(url, 1234);
    service.setStatus(other, CacheItem.Status.PAUSED);
    broadcasts.clear();
    start(controller, "SAVE_CACHE", null);
    await("the save", () -> broadcast("SAVED", "com.lorroVio.extra.FILENAME").contains(name));
    String path = service.getPath(url);
    endProcess(controller, name);

    ServiceController<AudioCacheService> next = newCacheService();
    Intent load = new Intent("com.lorroVio.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
    load.putExtra("com.lorroVio.extra.FILENAME", name);
    // The new service gets only a LOAD_CACHE intent naming the file, with no URL.
    next.withIntent(load).startCommand(0, ++startId);
    await("the load", () -> AudioCacheService.getMap(name) != null);
    AudioCacheService loaded = bind(next);
    loaded.switchCache(name);
    // Once the map is loaded and registered, switching to it starts no further load.
    assertNull("loaded once", shadowOf(app).getNextStartedService());

    CacheItem item = loaded.getItem(url);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    assertTrue(item.pinned);
    assertEquals(path, item.fileName);
    assertEquals(1234, item.playbackPosition);
    assertEquals(CacheItem.Status.PAUSED, loaded.getItem(other).status);
    assertFalse(loaded.isTracked(base + "unknown.mp3"));
  }

  @Test
  public void mergeAndDeleteTakesOverTheOldFileAndDeletesIt() {
    String oldName = "Audio596879_cache.dat", oldUrl = base + "first.mp3", newUrl = base + "second.mp3";
    // The old cache's file stays on disk after its process ends, and the merge then reads it from
    // there.
    endProcess(downloadInto(oldName, oldUrl), oldName);
    File oldFile = app.getFileStreamPath(oldName);
    assertTrue(oldFile.exists());

    ServiceController<AudioCacheService> controller = downloadInto("audio_cache.dat", newUrl);
    AudioCacheService service = bind(controller);
    service.mergeAndDelete(oldName);
    // The merge must both report LOADED for the old name and remove the old file.
    await("the merge", () -> broadcast("LOADED", "com.lorroVio.extra.FILENAME").contains(oldName) && !oldFile.exists());

    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(oldUrl).status);
    assertTrue(service.isCached(oldUrl));
    assertTrue(service.isCached(newUrl));
    // After the merge, no map stays registered under the old name.
    assertNull(AudioCacheService.getMap(oldName));
    // The name is marked as merged: asking again loads nothing.
    service.mergeAndDelete(oldName);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void downloadFinishingAfterASwitchIsRecordedInItsOwnCache() throws IOException {
    ServiceController<AudioCacheService> controller = newCacheService();
    AudioCacheService service = bind(controller);
    String url = base + "gated.mp3";
    // The download starts under first.dat; the switch to second.dat happens while it is still held
    // at the gate.
    service.switchCache("first.dat");
    start(controller, "DOWNLOAD", url);
    await("the download to run", () -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
    service.switchCache("second.dat");
    await("the first cache's save", () -> broadcast("SAVED", "com.lorroVio.extra.FILENAME").contains("first.dat"));
    gate.countDown();
    await("the download", () -> broadcast("DOWNLOADED", "com.lorroVio.extra.FROM_URI").contains(url));

    // The finished download is recorded in the cache it started in, not in the current one, both
    // in memory and in the saved file that is read back below.
    assertFalse(service.isTracked(url));
    AudioCacheMap first = AudioCacheService.getMap("first.dat");
    assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
    assertTrue(first.isCached(url));
    assertTrue(new File(first.getPath(url)).exists());
    try(DataInputStream in = new DataInputStream(new FileInputStream(app.getFileStreamPath("first.dat")))) {
      assertTrue(AudioCacheMap.read(in, 8).isCached(url));
    }
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
