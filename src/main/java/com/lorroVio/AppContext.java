package com.lorroVio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Holds the application context for helpers whose callers pass none (NetworkUtil, AudioCacheMap).
 * The system creates this provider, declared in the manifest, when the process starts; it serves
 * no data.
 */
public class AppContext extends ContentProvider {
  private static Context context;

  /** @return The application context. */
  static Context get() {
    return context;
  }

  @Override
  public boolean onCreate() {
    context = getContext().getApplicationContext();
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
