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
 * Reads a cache file of the app's files folder into a map, registers it under the file's name
 * (AudioCacheService.getMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.lorroVio.extra.FILENAME");
    File file = getFileStreamPath(fileName);
    String result;
    if(!file.exists())
      result = "FILE_NOT_FOUND";
    else {
      try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
        AudioCacheService.registerMap(fileName, AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
        result = "LOADED";
      } catch(IOException | IllegalArgumentException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent("com.lorroVio.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.lorroVio.extra.FILENAME", fileName);
    broadcast.putExtra("com.lorroVio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.lorroVio.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
