package com.lorroVio;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds its context for helpers whose callers pass none (NetworkUtil,
 * AudioCacheMap).
 */
public class AppContext extends Application {
  private static Context context;

  /** @return The application context. */
  static Context get() {
    return context;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
  }
}
