/*
 * Runs downloads on a single-thread executor, so requests run one at a time in the order they
 * arrive, while a map keyed by URL lets CANCEL reach a request that is queued or running. Each
 * Download copies its request's extras into every broadcast it sends. When it ends, it posts to
 * the main thread to drop its own map entry, and it stops the service once the map is empty. A
 * cancel sets a flag and closes the connection, which ends the read loop, and the temporary file
 * is deleted.
 */
package com.lorroVio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file, one request after another, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR; each carries the request's extras). The
 * file is written under a temporary name and renamed once complete. The CANCEL action stops the
 * request of a URL, queued or running.
 */
public class FileDownloader extends Service {
  /** Appended to the target path while the file downloads. */
  static final String TEMP_SUFFIX = ".part";
  private static final long PROGRESS_INTERVAL = 500;

  private ExecutorService executor;
  private LocalBroadcastManager broadcaster;
  private Handler handler;
  /** Requests queued or running, by URL. */
  private final Map<String, Download> downloads = new ConcurrentHashMap<>();
  /**
   * stopSelf with this id stops the service only if no later start command has arrived, so a
   * request that starts in the meantime keeps the service running.
   */
  private int lastStartId;

  @Override
  public void onCreate() {
    super.onCreate();
    executor = Executors.newSingleThreadExecutor();
    broadcaster = LocalBroadcastManager.getInstance(this);
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    String from = intent.getStringExtra("com.lorroVio.extra.FROM_URI");
    if("com.lorroVio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      Download download = downloads.get(from);
      if(download != null)
        download.cancel();
      else if(downloads.isEmpty())
        stopSelf(startId);
    } else {
      Download download = new Download(intent);
      // A second request for the same URL replaces the map entry. The older request still runs,
      // and its removal in run passes itself as the value, so the newer entry is kept.
      downloads.put(from, download);
      executor.execute(download);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    for(Download download : downloads.values())
      download.cancel();
    // shutdown does not drop queued tasks. They still run, find their cancelled flag set and
    // report CANCELLED.
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private final class Download implements Runnable {
    private final Intent request;
    private final String from;
    private final String toPath;
    /**
     * Written on the worker thread and read by cancel on the main thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    Download(Intent request) {
      this.request = request;
      from = request.getStringExtra("com.lorroVio.extra.FROM_URI");
      toPath = request.getStringExtra("com.lorroVio.extra.TO_PATH");
    }

    /** Called on the main thread. Closing the connection ends a blocked read; it runs on another
     *  thread, since a connection may wait for the read to return before it closes. */
    void cancel() {
      cancelled = true;
      HttpURLConnection c = connection;
      if(c != null)
        AsyncTask.THREAD_POOL_EXECUTOR.execute(c::disconnect);
    }

    @Override
    public void run() {
      File temp = new File(toPath + TEMP_SUFFIX);
      try {
        // A request that is cancelled while still queued skips DOWNLOADING and reports only
        // CANCELLED.
        if(!cancelled) {
          broadcast("DOWNLOADING");
          download(temp);
        }
        if(cancelled) {
          temp.delete();
          broadcast("CANCELLED");
        } else
          broadcast("DOWNLOADED");
      } catch(IOException e) {
        temp.delete();
        if(cancelled)
          broadcast("CANCELLED");
        else {
          Intent error = newBroadcast("ERROR");
          error.putExtra("com.lorroVio.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
          broadcaster.sendBroadcast(error);
        }
      } finally {
        HttpURLConnection c = connection;
        if(c != null)
          c.disconnect();
        // Runs on the main thread, like onStartCommand, so this removal and emptiness check never
        // interleave with a new request being put.
        handler.post(() -> {
          downloads.remove(from, this);
          if(downloads.isEmpty())
            stopSelf(lastStartId);
        });
      }
    }

    private void download(File temp) throws IOException {
      connection = (HttpURLConnection)new URL(from).openConnection();
      connection.setRequestProperty("Accept", request.getStringExtra("com.lorroVio.extra.ACCEPT_HEADER"));
      // Any code other than 200 fails the request; for example, 404 or 206 becomes an IOException
      // naming the code and the URL.
      int code = connection.getResponseCode();
      if(code != HttpURLConnection.HTTP_OK)
        throw new IOException(getString(R.string.download_error_http, code, from));
      String type = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra("com.lorroVio.extra.UNACCEPTABLE_MIME_TYPES");
      if(type != null) {
        // Keeps the media type before any parameters, trimmed and lower-cased: "Audio/MPEG;
        // charset=x" becomes "audio/mpeg". A response without a Content-Type is not checked.
        String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if(unacceptable.contains(mime))
          throw new IOException(getString(R.string.download_error_type, mime, from));
      }
      // getContentLength gives -1 when the length is unknown, and that -1 is sent as TOTAL_BYTES.
      long total = connection.getContentLength();
      try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[16384];
        long done = 0;
        // Starting one interval in the past makes the first chunk send PROGRESS at once.
        long lastProgress = SystemClock.uptimeMillis() - PROGRESS_INTERVAL;
        int count;
        while(!cancelled && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          done += count;
          long now = SystemClock.uptimeMillis();
          if(now - lastProgress >= PROGRESS_INTERVAL) {
            lastProgress = now;
            Intent progress = newBroadcast("PROGRESS");
            progress.putExtra("com.lorroVio.extra.PROGRESS_BYTES", done);
            progress.putExtra("com.lorroVio.extra.TOTAL_BYTES", total);
            broadcaster.sendBroadcast(progress);
          }
        }
      }
      // The target name appears only for a finished, uncancelled file. A failed rename throws, and
      // run then deletes the temporary file.
      if(!cancelled && !temp.renameTo(new File(toPath)))
        throw new IOException(getString(R.string.download_error_rename, toPath));
    }

    private Intent newBroadcast(String name) {
      Intent intent = new Intent("com.lorroVio.FileDownloader.broadcast." + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Copying the request's extras, such as FROM_URI, lets receivers tell which request a
      // broadcast belongs to.
      intent.putExtras(request);
      return intent;
    }

    private void broadcast(String name) {
      broadcaster.sendBroadcast(newBroadcast(name));
    }
  }
}
