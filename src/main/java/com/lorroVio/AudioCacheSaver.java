package com.lorroVio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a name (AudioCacheService.getMap) to the file of that name in
 * the app's files folder and broadcasts SAVED or ERROR with the name. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** @return The notification a cache service started in the foreground shows while it works. */
  static Notification newNotification(Context context) {
    // The "audio_cache" channel is created by AudioCacheService, which starts these services.
    return new NotificationCompat.Builder(context, "audio_cache")
               .setContentTitle(context.getString(R.string.status_saving_cache))
               .setSmallIcon(android.R.drawable.stat_notify_sync)
               .setOngoing(true)
               .setShowWhen(false)
               .build();
  }

  /** Writes a map to the file of the given name in the app's files folder. */
  static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
    try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
      map.write(out);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_saver_notification, newNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getMap(fileName);
    String result = "ERROR";
    if(map != null) {
      try {
        writeMap(this, fileName, map);
        result = "SAVED";
      } catch(IOException e) { }
    }
    Intent broadcast = new Intent("com.lorroVio.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.lorroVio.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
