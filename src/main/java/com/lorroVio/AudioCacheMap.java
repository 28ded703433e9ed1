package com.lorroVio;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache, keyed by URL. It holds at most a given number of items: past that
 * the least recently used item is dropped and its file deleted in the background. Safe to use from
 * several threads.
 */
public class AudioCacheMap {
  /** Reports the deletion of a dropped item's file. */
  public interface RemoveListener {
    void onRemoved(String key, String path, boolean success);
  }

  /** Stands for no map. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public StatusListener statusListener;
  public RemoveListener removeListener;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int size, RemoveListener removeListener) {
    this.removeListener = removeListener;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if(size() <= size) return false;
        dropFile(eldest.getKey(), eldest.getValue().fileName);
        return true;
      }
    };
  }

  private void dropFile(String key, String path) {
    if(path.length() == 0 || !(new File(path)).exists()) return;
    new FileDeleteTask(success -> {
      RemoveListener listener = removeListener;
      if(listener != null)
        listener.onRemoved(key, path, success);
    }).execute(path);
  }

  /** Takes over the items of another map; they replace items of the same key. */
  public void merge(AudioCacheMap other) {
    List<Map.Entry<String, CacheItem>> entries;
    synchronized(other) {
      entries = new ArrayList<>(other.items.entrySet());
    }
    synchronized(this) {
      for(Map.Entry<String, CacheItem> entry : entries)
        items.put(entry.getKey(), entry.getValue());
    }
  }

  private CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if(item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /** @return Whether the key's file is kept in the cache. */
  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.pinned && item.fileName.length() > 0;
  }

  public synchronized boolean isTracked(String key) {
    return items.containsKey(key);
  }

  /** @return The live item, or CacheItem.getEmpty() for an untracked key. */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.getEmpty();
  }

  /** @return Full path of the key's file, or an empty string. */
  public synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.fileName : "";
  }

  public synchronized void setPath(String key, String path) {
    obtain(key).fileName = path != null ? path : "";
  }

  /** @return The path the key's file is written to while it downloads, or an empty string. */
  public synchronized String getTempPath(String key) {
    String path = getPath(key);
    return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
  }

  public synchronized CacheItem.Status getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.status : CacheItem.Status.NONE;
  }

  public void setStatus(String key, CacheItem.Status status) {
    setProgressAndStatus(key, -1, status);
  }

  public synchronized void setPinned(String key, boolean pinned) {
    obtain(key).pinned = pinned;
  }

  public synchronized void setProgress(String key, int value) {
    obtain(key).progress = value;
  }

  /** Sets the progress (unless negative) and the status; a changed status goes to the listener. */
  public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
    boolean changed;
    synchronized(this) {
      CacheItem item = obtain(key);
      if(progress >= 0)
        item.progress = progress;
      changed = item.status != status;
      item.status = status;
    }
    StatusListener listener = statusListener;
    if(changed && listener != null)
      listener.onStatus(key, status);
  }

  /** Sets the stored resume position of the key, in milliseconds. */
  public synchronized void setPlaybackPosition(String key, int position) {
    obtain(key).playbackPosition = position;
  }

  /** @return The folder downloaded files are kept in. */
  public String getFolderPath() {
    Context context = AppContext.get();
    return new File(context.getFilesDir(), "audio_cache").getPath();
  }

  /** @return A path in the cache folder, named after the URL's last segment, that no file or item
   *  uses yet. */
  public synchronized String newDownloadPath(String from) {
    String name = from;
    int end = name.indexOf('?');
    if(end >= 0) name = name.substring(0, end);
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    if(name.length() == 0) name = "audio";
    String folder = getFolderPath();
    File file = new File(folder, name);
    for(int i = 1; file.exists() || isPathUsed(file.getPath()); ++i)
      file = new File(folder, i + "_" + name);
    return file.getPath();
  }

  private boolean isPathUsed(String path) {
    for(CacheItem item : items.values())
      if(path.equals(item.fileName)) return true;
    return false;
  }

  /** Writes the items, least recently used first. */
  public synchronized void write(DataOutputStream out) throws IOException {
    out.writeInt(items.size());
    for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.status.name());
      out.writeBoolean(item.pinned);
      out.writeUTF(item.fileName);
      out.writeInt(item.progress);
      out.writeInt(item.playbackPosition);
    }
  }

  /** Reads the items written by {@link #write} into a new map of the given size. */
  public static AudioCacheMap read(DataInputStream in, int size) throws IOException {
    AudioCacheMap map = new AudioCacheMap(size, null);
    for(int count = in.readInt(); count > 0; --count) {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.pinned = in.readBoolean();
      item.fileName = in.readUTF();
      item.progress = in.readInt();
      item.playbackPosition = in.readInt();
      map.items.put(key, item);
    }
    return map;
  }
}
