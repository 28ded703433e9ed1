package com.lorroVio;

/**
 * One entry of the audio cache. The map hands out the live instance, so a field read after a
 * setter of the map sees the new value.
 */
public class CacheItem {
  /** Availability of an item: its download state, or its playback state once it was played. */
  public enum Status {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem();

  public Status status = Status.NONE;
  /** Whether the downloaded file is kept in the cache. */
  public boolean pinned;
  /** Full path of the cached file, or an empty string. */
  public String fileName = "";
  /** Download progress. */
  public int progress;
  /** Stored resume position in milliseconds. */
  public int playbackPosition;

  /** @return The shared item that stands for an untracked key. */
  public static CacheItem getEmpty() {
    return EMPTY;
  }
}
