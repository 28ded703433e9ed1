package com.lorroVio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one (SET_DOWNLOADED: extras
 * AUDIO_CACHE_FILENAME, KEY, PATH): the cache, in memory or read from its file, gets the item
 * pinned and DOWNLOADED and is written back. Broadcasts SAVED or ERROR with the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.newNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String cacheName = intent.getStringExtra("com.lorroVio.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.lorroVio.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getMap(cacheName);
      if(map == null) {
        File file = getFileStreamPath(cacheName);
        if(file.exists()) {
          try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
          }
        } else
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      }
      map.setPath(key, intent.getStringExtra("com.lorroVio.extra.PATH"));
      map.setPinned(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      AudioCacheSaver.writeMap(this, cacheName, map);
    } catch(IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.lorroVio.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
