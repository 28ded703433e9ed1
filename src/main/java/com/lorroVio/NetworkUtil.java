package com.lorroVio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache: whether downloads can run, and whether they may start by
 * themselves.
 */
public final class NetworkUtil {
  private NetworkUtil() { }

  /** @return Whether a network connection is up. */
  public static boolean isOnline() {
    NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** @return Whether queued downloads may start by themselves: online on an unmetered network. */
  public static boolean isAutoDownloadEnabled() {
    return isOnline() && !getConnectivityManager().isActiveNetworkMetered();
  }

  private static ConnectivityManager getConnectivityManager() {
    return (ConnectivityManager)AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
