package com.lorroVio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  /** Called on the main thread once the files are deleted or failed to be. */
  public interface Listener {
    void onDeleted(boolean success);
  }

  private final Listener listener;

  public FileDeleteTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for(String path : paths) {
      File file = new File(path);
      if(file.exists() && !file.delete())
        success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    listener.onDeleted(success);
  }
}
