/*
 * Keeps one current audio cache map in memory and drives background loader, saver, updater and
 * downloader services through intents, then reacts to their local broadcasts. Requests arrive
 * through onStartCommand or the public methods, and each starts another service. Its result comes
 * back to one of four receivers registered in onCreate, which update the current map, the
 * pending-download set and the active-download counter, and re-announce the outcome as an
 * AudioCache broadcast. The in-flight saver and loader names guard against duplicate requests, and
 * a static registry lets a cache map be looked up by name from anywhere in the process. onCreate
 * must run before any broadcast is sent, because it is where the local broadcast manager is
 * obtained.
 */
package com.lorroVio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An audio files cache intended for service.
 */
public class AudioCacheService extends Service implements AudioCacheController {
  /** A default number of items in a cache. */
  static final int DEFAULT_CACHE_SIZE = 1024;

  /** A cache key, also a base filename to store the cache to. */
  private String currentCacheName = "";

  /**
   * The map that every item accessor and every downloader broadcast acts on. setCurrentCache and
   * mergeLoadedCache replace it, and onDestroy sets it to null, after which the accessors return
   * empty defaults.
   */
  private AudioCacheMap currentMap;
  /** The cache instances, accessible from anywhere else in application. Usage:
   *  {@link #getMap} or {@link #registerMap}.*/
  private static Map<String, AudioCacheMap> audioCacheMaps;

  /**
   * Name of the cache whose save is in flight, or empty. startSaver ignores a second request for
   * the same name, and saver broadcasts for any other name are ignored.
   */
  private String savingFileName;
  /**
   * Name of the cache whose plain load is in flight, or empty. startLoader skips a repeat of this
   * name, and the loader's cancel, not-found and error broadcasts only act when their name matches
   * it.
   */
  private String loadingFileName;
  /**
   * Advanced only when the saver confirms SAVED, and then to saveStartTime rather than to the
   * moment of confirmation.
   */
  private long lastSaveTime;
  /**
   * Stamped on every status change of the attached map and on each handled LOADED broadcast;
   * compared with lastSaveTime by hasUnsavedChanges.
   */
  private long lastChangeTime;
  /** When the running save started; changes after it are not in the file it writes. */
  private long saveStartTime;
  /** If another load was requested while a saving was in progress, the name of
   *  the next cache to load. */
  private String pendingCacheName = "";

  /**
   * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy. The
   * null checks keep onCreate from registering a receiver a second time.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Obtained in onCreate; used to create the channel and to replace the foreground notification
   * with progress updates.
   */
  private NotificationManager notificationManager;
  /** A notification builder, cached so to update the progress text easier. */
  private NotificationCompat.Builder notificationBuilder;
  /** How many downloads are in progress. */
  private int activeDownloads;
  /** URLs currently in download (pending). */
  private Set<String> pendingDownloads;

  /**
   * Null until onCreate runs, and every broadcast helper below depends on it.
   */
  LocalBroadcastManager localBroadcastManager;
  /** A callback for the background delete request to FS. */
  private AudioCacheMap.RemoveListener deleteCallback = (key, path, success) -> {
      // Called with the key, path and outcome of a deletion the map ran in the background. Success
      // is announced as DELETED; failure as ERROR carrying a localized message that names the
      // path.
      if(success)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
  };
  /** An optional listener the status changes are forwarded to. */
  private StatusListener statusListener;
  /**
   * Attached to whichever map becomes current. Each status change stamps lastChangeTime, so
   * hasUnsavedChanges turns true. It then broadcasts STATUS_CHANGE with the status enum's name and
   * forwards the change to the optional statusListener.
   */
  private StatusListener mapStatusListener = (fileName, status) -> {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.lorroVio.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.lorroVio.extra.STATUS", status.name());
      intent.putExtra("com.lorroVio.extra.FILE", fileName);
      localBroadcastManager.sendBroadcast(intent);
      if(statusListener != null)
        statusListener.onStatus(fileName, status);
  };

  /**
   * Gives the service a map before onCreate, so the accessors work at once. This map has only the
   * delete callback; onCreate attaches the status listener.
   */
  public AudioCacheService() {
    super();
    currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
      (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on. The id "audio_cache" must match the one
    // the builder in getNotificationBuilder uses.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
                        "audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing or EMPTY map, then attaches the status listener so that changes are
    // stamped and broadcast.
    if(currentMap == null || currentMap == AudioCacheMap.EMPTY)
      currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    currentMap.statusListener = mapStatusListener;

    // Covers every downloader outcome, including progress. The same handler also sees downloads
    // tagged for other caches.
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorroVio.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.lorroVio.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.lorroVio.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.lorroVio.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.lorroVio.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorroVio.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.lorroVio.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.lorroVio.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // The in-flight saver name is reset only when the receiver is newly registered.
      savingFileName = "";
    }

    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorroVio.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.lorroVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.lorroVio.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.lorroVio.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    if(updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorroVio.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.lorroVio.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.lorroVio.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM fall through without further work. Their only effect is that the service
    // is started.
    String action = intent.getAction();
    if(action.equals("com.lorroVio.AudioCache.action.START")) {
    } else if(action.equals("com.lorroVio.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current cache name. If both are empty, the
      // name stays empty and startSaver returns without doing anything.
      if((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
        fileName = currentCacheName;
      boolean bOnlyIfChanged = intent.getBooleanExtra("com.lorroVio.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save runs only when the last change is newer than the last
      // confirmed save. For example, a change at 5000 after a save stamped 3000 triggers it.
      if(!bOnlyIfChanged || hasUnsavedChanges())
        saveCache(fileName);
    } else if(action.equals("com.lorroVio.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
      if((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
        fileName = currentCacheName;
      // The same fallback applies here, and startLoader ignores a null or empty name.
      startLoader(fileName);
    } else if(action.equals("com.lorroVio.AudioCache.action.SET_ITEM")) {
    } else if(action.equals("com.lorroVio.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
      boolean bOverwrite = intent.getBooleanExtra("com.lorroVio.extra.OVERWRITE", false);
      boolean bAutoplay = intent.getBooleanExtra("com.lorroVio.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorroVio.extra.AUTOPLAY_INTENT");
      // The boolean result is dropped here. An offline or invalid request just leaves no download
      // started.
      download(url, bOverwrite, bAutoplay, autoplayIntent);
    } else if(action.equals("com.lorroVio.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
      deleteCache(url);
    }
    // START_NOT_STICKY: if the process is killed, Android does not recreate the service unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  /**
   * Built once and then reused. Callers change the content text and progress on this shared
   * builder, so whatever they set carries into later builds unless it is overwritten.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void showForegroundNotification(Notification notification) {
    // One increment per started download. The receivers decrement the counter on each finish,
    // cancel or error, and when it reaches zero they save and leave the foreground.
    ++activeDownloads;
    // Every download shares this notification id, and the PROGRESS handler notifies under the same
    // id, so there is a single notification that its updates replace.
    startForeground(R.id.audio_download_notification, notification);
  }

  private void saveIfChanged() {
    // Saves under currentCacheName. When no cache has been named yet, startSaver ignores the empty
    // name.
    if(hasUnsavedChanges()) {
      startSaver(currentCacheName, currentMap);
    }
  }

  private void saveCache(String fileName) {
    startSaver(fileName, currentMap);
  }

  private void startSaver(String fileName, AudioCacheMap cache) {
    if(fileName == null || fileName.length() == 0 || cache == null)  return;
    // One save per name at a time. A request repeated while the first is running is dropped rather
    // than queued.
    if(fileName.equals(savingFileName)) return;  // saving in progress.
    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
    // The saver intent carries only the name. The map is therefore put in the registry first, so
    // getMap(fileName) finds it once the saver runs.
    registerMap(fileName, cache);
    saverIntent.putExtra("com.lorroVio.extra.FILENAME", fileName);
    savingFileName = fileName;  // Waits for the saver's broadcast.
    // Stamped before the saver starts. Example: a save starts at 1000, an item changes at 1500,
    // then SAVED arrives and sets lastSaveTime to 1000; since 1500 > 1000, the cache still counts
    // as changed.
    saveStartTime = System.currentTimeMillis();
    // startForegroundService is needed to launch a service from the background on Android O and
    // later.
    ContextCompat.startForegroundService(this, saverIntent);
  }

  /** Asynchronously starts loading the cache. */
  void startLoader(String fileName) {
    if(fileName == null) return;
    if(fileName.length() == 0) return;
    // A load of the name already loading is ignored. loadingFileName is cleared when the load
    // finishes, is cancelled, or fails.
    if(fileName.equals(loadingFileName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.lorroVio.extra.FILENAME", fileName);
    loadingFileName = fileName;
    startService(intent);
    // If the deferred name is the one being loaded now, it is cleared so the saver receiver does
    // not start it again.
    if(fileName.equals(pendingCacheName))
      pendingCacheName = "";
  }

  /** Adds a given mapping to the global cache instances.
   * @param fileName mapping key.
   * @param cache AudioCacheMap instance. If nil, removes the map from the global cache. */
  public static void registerMap(String fileName, AudioCacheMap cache) {
    // Empty keys are ignored. This also keeps null keys away from ConcurrentHashMap, which rejects
    // them, as it rejects null values; a null cache is turned into a removal.
    if(fileName == null || fileName.length() == 0) return;
    // Static and created lazily, so every service instance and every other caller shares one
    // registry.
    if(audioCacheMaps == null)
      audioCacheMaps = new ConcurrentHashMap<>();
    if(cache != null)
      audioCacheMaps.put(fileName, cache);
    else
      audioCacheMaps.remove(fileName);
  }

  /** A quick accessor to the static AudioCacheMap instance.
   * @param fileName Map key.
   * @return The global AudioCacheMap instance or nil in case of a fail. */
  public static AudioCacheMap getMap(String fileName) {
    // Returns null when the registry has never been created or the name is not in it.
    if(fileName == null || fileName.length() == 0 || audioCacheMaps == null)  return null;
    return audioCacheMaps.get(fileName);
  }

  /** Merges the cache file if it exists and deletes it. */
  public final void mergeAndDelete(String fileName) {
    if(fileName.length() == 0) return;
    // Files marked earlier as not found in preferences are skipped, and so is the current cache,
    // which must not be merged into itself.
    if(isFileNotFound(this, fileName)) return;
    if(fileName.equals(currentCacheName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.lorroVio.extra.FILENAME", fileName);
    // The loader receiver reads this same extra from the loader's broadcasts. A LOADED result
    // carrying it goes to mergeLoadedCache instead of setCurrentCache.
    intent.putExtra("com.lorroVio.extra.MERGE_AND_DELETE", true);
    startService(intent);
  }

  /** Takes over a cache loaded for merging as the current one, then deletes its file.
   * @return Whether the loaded cache was found in memory. */
  private boolean mergeLoadedCache(String fileName) {
    // The loaded map becomes the current one, keeps serving under the current cache name, and
    // loses its own name and file.
    if(fileName == null || fileName.length() == 0 || fileName.equals(currentCacheName)) return false;
    AudioCacheMap loaded = getMap(fileName);
    if(loaded == null) return false;
    loaded.removeListener = deleteCallback;
    loaded.statusListener = mapStatusListener;
    // merge is called on the loaded map with the old current map as its argument, and only when
    // they are different objects.
    if(loaded != currentMap && currentMap != null)
      loaded.merge(currentMap);
    currentMap = loaded;
    // Registered under the current name, so getMap(currentCacheName) now returns the adopted map.
    registerMap(currentCacheName, currentMap);
    File file = getFileStreamPath(fileName);
    String absolutePath = file.getAbsolutePath();
    if(file.exists())
      new FileDeleteTask(success -> { }).execute(absolutePath);
    // Once marked, mergeAndDelete skips this name from then on, even though the file is gone.
    markFileNotFound(this, fileName);
    if(audioCacheMaps != null)
      audioCacheMaps.remove(fileName);
    return true;
  }

  private void saveCurrent() {
      // Publishes the map under its name before the save request, while currentCacheName still
      // names the cache being left.
      registerMap(currentCacheName, currentMap);
      saveCache(currentCacheName);
  }

  private void setCurrentCache(String fileName, boolean merge) {
      AudioCacheMap cache = getMap(fileName);
      // The fresh, empty map becomes current and registered at once, so items can be tracked while
      // the loader runs. When LOADED arrives for this name, the receiver calls setCurrentCache
      // again with merge true, and the map is then found in the registry.
      if(cache == null) { // the cache was not previously loaded. -> load it.
        currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        currentMap.statusListener = mapStatusListener;
        registerMap(fileName, currentMap);
        startLoader(fileName);
      } else {  // its cache is stored already in memory.
        cache.removeListener = deleteCallback;
        cache.statusListener = mapStatusListener;
        // Merging happens only on request, and only when the cached map is a different object from
        // the current one.
        if(merge && currentMap != null && cache != currentMap)
          cache.merge(currentMap);
        currentMap = cache;
      }
      // Set after both branches. In the load branch, startLoader therefore runs while
      // currentCacheName still holds the old name.
      currentCacheName = fileName;
  }

  /** Switches the current cache, saving the previous one first.
   *  @param fileName A cache key, also is a base filename to store the cache to. */
  public final void switchCache(String fileName) {
    // An empty name is ignored.
    if(fileName.length() == 0) return;
    if(currentMap != null) {
      if(fileName.equals(currentCacheName))
        return;
      // With no named cache yet there is nothing to save. The new cache is adopted with merge, so
      // items tracked before any cache was named carry over.
      if(currentCacheName == null || currentCacheName.length() <= 0) {
        setCurrentCache(fileName, true);
        return;
      }
      // The old cache is saved before it is replaced. A named switch does not merge, so the
      // previous items stay only in the old cache.
      saveCurrent();
    }
    setCurrentCache(fileName, false);
  }

  /** @return Whether the service's cache was changed. */
  private boolean hasUnsavedChanges() {
    // Changes are stamped by the map's status listener and by loads. Saves are stamped, with the
    // time they started, only when the saver confirms, so a cancelled or failed save, or a change
    // made while it ran, leaves the cache marked as changed.
    return lastChangeTime > lastSaveTime;
  }


  /**
   * Created lazily. The receivers set it back to null once it is empty, which is why isPending
   * checks for null.
   */
  private void addPending(String from) {
    if(pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(from);
  }

  /** @return Whether the URL is in pending downloads. */
  boolean isPending(String from) {
    return pendingDownloads != null && from != null && pendingDownloads.contains(from);
  }

  /** Adds the URL to the downloads list.
   *  @param from source URI.
   * @return Whether the URI is already cached or pending, or valid and added to the downloads. */
  public final boolean requestDownload(String from) {
    return download(from, false, false, null);
  }

  /** Starts downloading the URI into the current cache unless it is already there.
   * @return Whether the file is in the cache or its download was started. */
  public final boolean download(String from, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent) {
    // Checked before anything else, so a URL already in flight returns true even when there is no
    // current map.
    if(isPending(from)) return true;

    if(currentMap == null || from == null || from.length() == 0)
      return false;
    // A cached entry counts only if its file still exists on disk. If it does, the item is marked
    // READY and ALREADY_IN_CACHE is sent; if the file is missing, or bOverwrite is set, the URL is
    // downloaded again.
    if(!bOverwrite && currentMap.isCached(from)) {
      String fullPath = currentMap.getPath(from);
      if((new File(fullPath)).exists()) {
        currentMap.setStatus(from, CacheItem.Status.READY);
        broadcastAlreadyInCache(from, fullPath);
        return true;
      }
    }
    // When offline, nothing is queued and the status stays unchanged.
    if(!NetworkUtil.isOnline())
      return false;
    // Puts the service in the foreground and counts the download before any work starts. The text
    // is cleared, but any progress left on the shared builder remains.
    showForegroundNotification(getNotificationBuilder().setContentText("").build());

    currentMap.setStatus(from, CacheItem.Status.QUEUED);
    (new File(currentMap.getFolderPath())).mkdirs();
    // The new path is stored in the map first, and the same path is then read back for TO_PATH, so
    // the map and the downloader agree on it.
    currentMap.setPath(from, currentMap.newDownloadPath(from));
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.lorroVio.extra.FROM_URI", from);
    intent.putExtra("com.lorroVio.extra.TO_PATH", currentMap.getPath(from));
    intent.putExtra("com.lorroVio.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.lorroVio.extra.AUTOPLAY", bAutoplay);
    // The downloader's broadcasts carry this tag back. FileDownloaderReceiver compares it with the
    // current name, so a download that finishes after a cache switch is passed to the updater
    // instead.
    intent.putExtra("com.lorroVio.extra.AUDIO_CACHE_FILENAME", currentCacheName);
    intent.putExtra("com.lorroVio.extra.TIMESTAMP", System.currentTimeMillis());
    if(autoplayIntent != null)
      intent.putExtra("com.lorroVio.extra.AUTOPLAY_INTENT", autoplayIntent);
    intent.putExtra("com.lorroVio.extra.OVERWRITE", false);
    ArrayList<String> mimesUnacceptable = new ArrayList<>();
    // HTML responses are refused, so that an error page is not stored as audio.
    mimesUnacceptable.add("text/html");
    intent.putStringArrayListExtra("com.lorroVio.extra.UNACCEPTABLE_MIME_TYPES", mimesUnacceptable);
    startService(intent);
    // Added after the request is sent. isPending then short-circuits repeat requests until a
    // receiver removes the URL.
    addPending(from);
    return true;
  }

  /** Asynchronously sends a cancel request to the downloader service. */
  public final void cancelDownload(String from) {
    if(currentMap == null || from == null || from.length() == 0)
      return;
    CacheItem.Status status = currentMap.getStatus(from);
    // Only queued or downloading items can be cancelled. The status changes later, when the
    // downloader's CANCELLED broadcast arrives.
    if(status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
      return;
    Intent intent = new Intent("com.lorroVio.FileDownloader.action.CANCEL", null,
                               getApplicationContext(), FileDownloader.class);
    intent.putExtra("com.lorroVio.extra.FROM_URI", from);
    intent.putExtra("com.lorroVio.extra.TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("com.lorroVio.extra.AUDIO_CACHE_FILENAME", currentCacheName);
    startService(intent);
  }

  /** Requests removal of the cached file from the filesystem.
   * @param from File key.
   * @return true when the cached item is being removed; otherwise, false. */
  public final boolean deleteCache(String from) {
    // Returns true for any cached key, including one whose path is empty; in that case nothing is
    // changed.
    if(currentMap != null && from != null && from.length() > 0 && currentMap.isCached(from)) {
      String path = currentMap.getPath(from);
      if(path != null && path.length() > 0) {
        if((new File(path)).exists()) {
          // The callback updates the map the deletion was requested for: by the time it runs,
          // the currentMap field may be another map, or null after onDestroy.
          final AudioCacheMap map = currentMap;
          FileDeleteTask task = new FileDeleteTask(success -> {
            if(success) {
              map.setPinned(from, false);
              map.setStatus(from, CacheItem.Status.READY);
              broadcastDeleted(from, path);
            } else
              broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
          });
          task.execute(path);
        } else {
          // When the file is already gone, the entry is reset right away and nothing is broadcast.
          currentMap.setPinned(from, false);
          currentMap.setStatus(from, CacheItem.Status.READY);
        }
      }
      return true;
    } else
      return false;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind, rather than onBind, when clients bind again.
    return true;
  }


  /** @return Folder path of the current cache, or an empty string. */
  public final String getFolderPath() {
    // After onDestroy, or with no map, these accessors return "", an empty item, or false instead
    // of throwing.
    return currentMap != null ? currentMap.getFolderPath() : "";
  }

  /** A faster interface for getting the item directly from the current instance.
   * @param fileKey Item key.
   * @return The CacheItem from {@link #currentMap}. */
  public final CacheItem getItem(String fileKey) {
    return currentMap != null ? currentMap.getItem(fileKey) : CacheItem.getEmpty();
  }

  /** Determines if the file key is tracked by the current cache.
   * @param fileKey Item key. */
  public final boolean isTracked(String fileKey) {
    return currentMap != null && currentMap.isTracked(fileKey);
  }

  /** Determines if the file key is cached by the current cache.
   * @param fileKey Item key. */
  public final boolean isCached(String fileKey) {
    return currentMap != null && currentMap.isCached(fileKey);
  }

  /** Sets the item's pinning.
   * @param fileKey Item key.
   * @param bPinned Whether the item is pinned. */
  public final void setPinned(String fileKey, boolean bPinned) {
    if(currentMap != null)
      currentMap.setPinned(fileKey, bPinned);
  }

  /** Sets the item's download progress.
   * @param fileKey Item key.
   * @param value Progress value. */
  public final void setProgress(String fileKey, int value) {
    if(currentMap != null)
      currentMap.setProgress(fileKey, value);
  }

  /** Sets the item's stored resume position.
   * @param fileKey Item key.
   * @param position Position in milliseconds; 0 plays the track from its start. */
  public final void setPlaybackPosition(String fileKey, int position) {
    if(currentMap != null)
      currentMap.setPlaybackPosition(fileKey, position);
  }

  /** Sets the item's availability status.
   * @param fileKey Item key.
   * @param status The new status.
   */
  public final void setStatus(String fileKey, CacheItem.Status status) {
    if(currentMap != null) {
      currentMap.setStatus(fileKey, status);
    }
  }

  /** Sets the download progress and availability status.
   * @param fileKey Item key.
   * @param progress Progress value.
   * @param status The new status.
   */
  public final void setProgressAndStatus(String fileKey, int progress, CacheItem.Status status) {
    if(currentMap != null)
      currentMap.setProgressAndStatus(fileKey, progress, status);
  }

  /** Returns the cache filepath.
   * @return Path of the CacheItem from {@link #currentMap}. */
  public final String getPath(String fileKey) {
    return currentMap != null ? currentMap.getPath(fileKey) : "";
  }

  /** Returns the temporary filepath.
   * @return Temporary filepath for the CacheItem of the {@link #currentMap} cache. */
  public final String getTempPath(String fileKey) {
    return currentMap != null ? currentMap.getTempPath(fileKey) : "";
  }

  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /** @return The part of the path after its last slash or backslash. */
  private static String getFileName(String path) {
    // Example: "/music/a.mp3" gives "a.mp3" and "C:\\x\\b.ogg" gives "b.ogg". A forward slash
    // takes precedence, so "a\\b/c" gives "c", and a path with no separator is returned whole.
    if(path == null) return "";
    int slash = path.lastIndexOf('/');
    if(slash < 0)
      slash = path.lastIndexOf('\\');
    if(slash >= 0)
      return path.substring(slash + 1);
    return path;
  }


  /**
   * Handles the loader's outcomes, both for plain loads and for merge-and-delete loads started by
   * mergeAndDelete.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.lorroVio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
        if(fileName == null || fileName.length() <= 0) return;
        // Merge loads never set loadingFileName, so this branch leaves it untouched.
        if(intent.getBooleanExtra("com.lorroVio.extra.MERGE_AND_DELETE", false)) {
          if(mergeLoadedCache(fileName)) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }
        } else if(fileName.equals(currentCacheName)) {
          setCurrentCache(fileName, true);
          if(fileName.equals(pendingCacheName))
            pendingCacheName = "";
          // Stamping the change means a following ONLY_IF_CHANGED save will write the loaded
          // cache.
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(fileName);
          loadingFileName = "";
        }
      } else if("com.lorroVio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
        if(fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if("com.lorroVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
        // For a merge load, a missing file is recorded so mergeAndDelete skips it; for a plain
        // load, it is reported as an error.
        if(intent.getBooleanExtra("com.lorroVio.extra.MERGE_AND_DELETE", false))
          markFileNotFound(AudioCacheService.this, fileName);
        else if(fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if("com.lorroVio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
        if(intent.getBooleanExtra("com.lorroVio.extra.MERGE_AND_DELETE", false))
          ;
        else if(fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }


  }  // end class AudioCacheLoaderReceiver


  /**
   * Receives results from the updater that downloads for other caches were handed to, and settles
   * the pending set and counter for URLs this service was tracking.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.lorroVio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.KEY");
        if(from == null || from.length() <= 0) return;
        String toPath = intent.getStringExtra("com.lorroVio.extra.PATH");

        // Autoplay fires whether or not the URL was pending here; a PendingIntent that was already
        // cancelled is ignored.
        if(intent.getBooleanExtra("com.lorroVio.extra.AUTOPLAY", false)) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorroVio.extra.AUTOPLAY_INTENT");
          if(autoplayIntent != null) {
            try { autoplayIntent.send(); }
            catch(PendingIntent.CanceledException e) { }
          }
        }

        // Only a URL pending here is decremented, so unrelated updater results do not drain the
        // counter. At zero the cache is saved if changed, and stopForeground(true) removes the
        // notification.
        if(isPending(from)) {
          pendingDownloads.remove(from);
          if(pendingDownloads.isEmpty())
            pendingDownloads = null;
          broadcastDownloaded(from, toPath);
          --activeDownloads;
          if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        } else
          broadcastDownloaded(from, toPath);
      } else if("com.lorroVio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.KEY");
        if(from != null && from.length() > 0)
        if(isPending(from)) {
          pendingDownloads.remove(from);
          if(pendingDownloads.isEmpty())
            pendingDownloads = null;
          --activeDownloads;
          if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if("com.lorroVio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.KEY");
        if(from != null && from.length() > 0) {
          if(isPending(from)) {
            pendingDownloads.remove(from);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
            --activeDownloads;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }  // end class AudioCacheUpdaterReceiver


  /**
   * Acts only on broadcasts for the save in flight. Each outcome clears savingFileName and then
   * starts any deferred load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.lorroVio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          // Only a confirmed save advances lastSaveTime, so a cancelled or failed save leaves
          // changes unsaved.
          lastSaveTime = saveStartTime;
          Intent saved = new Intent();
          saved.setAction("com.lorroVio.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.lorroVio.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(saved);
          savingFileName = "";
          if(pendingCacheName != null && pendingCacheName.length() > 0) {
            startLoader(pendingCacheName);
            pendingCacheName = "";
          }
        }
      } else if("com.lorroVio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if(pendingCacheName != null && pendingCacheName.length() > 0) {
            startLoader(pendingCacheName);
            pendingCacheName = "";
          }
        }
      } else if("com.lorroVio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if(pendingCacheName != null && pendingCacheName.length() > 0) {
            startLoader(pendingCacheName);
            pendingCacheName = "";
          }
        }
      }
    }
  }  // end class AudioCacheSaverReceiver


  /**
   * Turns the downloader's broadcasts into status changes on the current map, pending-set and
   * counter bookkeeping, and AudioCache broadcasts. For untagged broadcasts and broadcasts tagged
   * with another cache, it acts only on URLs the current map tracks.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String downloadCacheName = intent.getStringExtra("com.lorroVio.extra.AUDIO_CACHE_FILENAME");
      // forCurrentCache is true only when the broadcast is tagged with the current cache name.
      // Untagged downloads, or those tagged for another cache, are handled below only if the
      // current map tracks the URL. Such a download may also be forwarded to the updater further
      // down.
      boolean forCurrentCache = downloadCacheName != null && downloadCacheName.equals(currentCacheName);
      // Marks the item DOWNLOADING and adds it to the pending set, then re-broadcasts it with its
      // target path.
      if("com.lorroVio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
        if(from == null || from.length() <= 0) return;
        if(!forCurrentCache) {
          if(!currentMap.isTracked(from)) return;
        }
        String path = intent.getStringExtra("com.lorroVio.extra.TO_PATH");
        currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);
        addPending(from);
        Intent downloading = new Intent();
        downloading.setAction("com.lorroVio.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.lorroVio.extra.FROM_URI", from);
        downloading.putExtra("com.lorroVio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloading);
      }

      if("com.lorroVio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
        if(from == null || from.length() <= 0) {
        } else {
          // Pins the item so it counts as kept, and marks it DOWNLOADED.
          if(forCurrentCache || currentMap.isTracked(from)) {
            String toPath = intent.getStringExtra("com.lorroVio.extra.TO_PATH");
            currentMap.setPinned(from, true);
            currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);

            if(intent.getBooleanExtra("com.lorroVio.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorroVio.extra.AUTOPLAY_INTENT");
              if(autoplayIntent != null) {
                try { autoplayIntent.send(); }
                catch(PendingIntent.CanceledException e) { }
              }
            }
            // Computed before the URL is removed from the pending set. A tagged download always
            // counts, because download() incremented the counter for it.
            boolean bWasInPending = forCurrentCache || isPending(from);
            if(pendingDownloads != null) {
              pendingDownloads.remove(from);
              if(pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(from, toPath);
            if(bWasInPending) {
              --activeDownloads;
              if(activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // A download for another cache is handed to the updater of that cache.
          if(!forCurrentCache) {
            // The extras are copied whole, then cache name, key and path are set explicitly. The
            // updater needs all three, so the handoff is skipped if any of them is empty.
            String path = intent.getStringExtra("com.lorroVio.extra.TO_PATH");
            if(downloadCacheName == null || downloadCacheName.isEmpty()) return;
            if(from == null || from.isEmpty()) return;
            if(path == null || path.isEmpty()) return;
            Intent request = new Intent("com.lorroVio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
            request.putExtras(intent.getExtras());
            request.putExtra("com.lorroVio.extra.AUDIO_CACHE_FILENAME", downloadCacheName);
            request.putExtra("com.lorroVio.extra.KEY", from);
            request.putExtra("com.lorroVio.extra.PATH", path);
            // startForegroundService is needed to launch the updater from the background on
            // Android O and later.
            ContextCompat.startForegroundService(AudioCacheService.this, request);
          }
        }
      }
      else if("com.lorroVio.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
        if(from == null || from.length() <= 0) return;
        if(!forCurrentCache) {
          if(!currentMap.isTracked(from)) return;
        }

        // Missing extras default to 0, giving a bar with max and progress of 0. The counts are
        // cast to int for setProgress.
        long byteDownloaded = intent.getLongExtra("com.lorroVio.extra.PROGRESS_BYTES", 0);
        long byteTotal = intent.getLongExtra("com.lorroVio.extra.TOTAL_BYTES", 0);
        String toPath = intent.getStringExtra("com.lorroVio.extra.TO_PATH");
        // The notification text is the target file's name without its folders.
        String fileName = toPath != null ? getFileName(toPath) : "";

        Notification notification = getNotificationBuilder().setContentText(fileName)
                                        .setProgress((int)byteTotal, (int)byteDownloaded, false)
                                        .build();
        // Posted under the foreground notification's id, so it replaces that notification rather
        // than adding a second one.
        notificationManager.notify(R.id.audio_download_notification, notification);
      }
      else if("com.lorroVio.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
        if(from == null || from.length() <= 0) return;
        if(!forCurrentCache) {
          if(!currentMap.isTracked(from)) return;
        }

        // Marked CANCELLED even when the URL was not pending; only pending or tagged downloads
        // touch the counter.
        currentMap.setStatus(from, CacheItem.Status.CANCELLED);
        boolean bWasInPending = forCurrentCache || isPending(from);
        if(bWasInPending) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(from);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if("com.lorroVio.FileDownloader.broadcast.ERROR".equals(action)) {
        String from = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
        if(from == null || from.length() <= 0) return;
        if(!forCurrentCache) {
          if(!currentMap.isTracked(from))
            return;
        }
        currentMap.setStatus(from, CacheItem.Status.ERROR);
        String errorMessage = intent.getStringExtra("com.lorroVio.extra.ERROR_MESSAGE");
        // A non-empty message is sent with the URL as FILE; otherwise broadcastError sends a
        // generic error whose FILE is empty.
        if(errorMessage != null && errorMessage.length() > 0) {
          Intent error = new Intent();
          error.setAction("com.lorroVio.AudioCache.broadcast.ERROR");
          error.addCategory(Intent.CATEGORY_DEFAULT);
          error.putExtra("com.lorroVio.extra.FILE", from);
          error.putExtra("com.lorroVio.extra.ERROR_MESSAGE", errorMessage);
          localBroadcastManager.sendBroadcast(error);
        } else
          broadcastError();

        boolean bWasInPending = forCurrentCache || isPending(from);
        if(bWasInPending) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(from);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }


  //  <broadcast> methods

  final void broadcastDownloaded(String from, String to) {
    // Listeners get the source URL and the local file path; ALREADY_IN_CACHE and DELETED use the
    // same two extras.
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.extra.FROM_URI", from);
    intent.putExtra("com.lorroVio.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.extra.FROM_URI", from);
    intent.putExtra("com.lorroVio.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  /** Broadcasts that a cache was loaded, or loaded and merged. */
  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /** Broadcasts a successful file removal. */
  final void broadcastDeleted(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.extra.FROM_URI", from);
    intent.putExtra("com.lorroVio.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The generic error names no item, so FILE is empty.
    intent.putExtra("com.lorroVio.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /** A full version of broadcastError() that is able to describe the error.
   * @param fileName Key of the item the error is about.
   * @param msg Short message to broadcast.
   */
  final void broadcastErrorMessage(String fileName, String msg) {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.extra.ERROR_MESSAGE", msg);
    intent.putExtra("com.lorroVio.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }


  /**
   * Stored in the private "AudioCacheService" preferences under "notfound_" followed by the name.
   * apply() writes it asynchronously, but later reads in this process already see it.
   */
  private static void markFileNotFound(Context context, String fileName) {
    if(fileName == null || fileName.length() <= 0) return;
    SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("notfound_" + fileName, true);
    editor.apply();
  }

  private static boolean isFileNotFound(Context context, String fileName) {
    if(fileName == null || fileName.length() <= 0) return false;
    SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    return preferences.getBoolean("notfound_" + fileName, false);
  }


  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
      // The receivers are unregistered first, so no broadcast reaches the service while it shuts
      // down.
      if(downloaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
      }
      if(saverReceiver != null) {
        localBroadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFileName = "";
      }
      if(loaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFileName = "";
      }
      if(updaterReceiver != null) {
        localBroadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
      }
      // The saver receiver is gone by now, so this instance never sees the result of this final
      // save.
      saveIfChanged();
      if(currentMap != null) {
        // The map can stay in the static registry after this. Detaching the listeners stops it
        // from calling back into the destroyed service.
        currentMap.statusListener = null;
        currentMap.removeListener = null;
      }
      // From here on the accessors return their empty defaults.
      currentMap = null;
      super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder that wraps this service instance.
    return new LocalBinder<>(this);
  }


  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

}
