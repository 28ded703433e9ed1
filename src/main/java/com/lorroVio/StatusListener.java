package com.lorroVio;

/**
 * Receives the status changes of the items of an AudioCacheMap.
 */
public interface StatusListener {
  /** @param fileName Key of the item whose status changed (its URL).
   *  @param status The new status. */
  void onStatus(String fileName, CacheItem.Status status);
}
