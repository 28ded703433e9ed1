/*
 * Runs playlist work as an IntentService: LOAD reads a saved playlist and checks its age, EXPAND
 * builds a full playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. These intents are handled one at a time on a worker thread, while
 * CANCEL is caught on the main thread and sets flags that the worker checks after each long step.
 * Every step records its status in a field and in shared preferences, so other components can poll
 * it through readStatus and the is* helpers. Results go out as local broadcasts, and the static
 * current playlist links the actions, since EXPAND and SAVE start from whatever a prior LOAD,
 * EXPAND or setCurrentPlaylist left there.
 */
package com.lorroVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596879_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; it is replaced after a successful load or
   * expansion and read as the template for EXPAND and the source for SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader, expander and status fields are volatile because the worker thread writes them
   * while onStartCommand and onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL intent and never cleared in this class.
   */
  private volatile boolean cancelled;

  public Audio596879_PlaylistManager()
  {
    super("Audio596879_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader wraps the playlist being written, so its state is left alone;
    // otherwise a pending or running load is marked cancelled.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here rather than in onHandleIntent, because queued intents wait behind the
    // one that is running; this reaches the active loader or expander at once. It is still passed
    // to super and queued, but onHandleIntent matches no branch for it.
    if ((intent != null) && ("com.lorroVio.Audio596879.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.lorroVio.Audio596879.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME");
        // With no extra, the limit defaults to one day; createLoadIntent passes 0, which turns the
        // age check off.
        long maxAgeMillis = intent.getLongExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked only after loading returns, so a load cancelled midway reports
          // CANCELLED_LOADING through the error broadcast even if a playlist was produced.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null)
          {
            Intent loadedBroadcast = new Intent();
            loadedBroadcast.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedBroadcast.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", fileName);
            loadedBroadcast.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(loadedBroadcast);
            return;
          }
          // A null playlist means stale, not found or failed; the broadcast carries the status
          // loadPlaylist set, or LOADING if the loader failed without throwing.
          Intent notLoadedBroadcast = new Intent();
          notLoadedBroadcast.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedBroadcast.putExtra("com.lorroVio.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedBroadcast.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", fileName);
          this.broadcaster.sendBroadcast(notLoadedBroadcast);
          return;
        }
        // Reached when the file name extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.lorroVio.Audio596879.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so the template stays fixed even if the static field is replaced
        // during expansion.
        Playlist template = currentPlaylist;
        if (template != null)
        {
          String playlistId = template.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME");
          // A null file name passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.id);
            return;
          }
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander keeps the template's id and title, copies its metadata, then appends
            // tracks from four parallel arrays.
            this.expander = new Playlist.PlaylistExpander(template.id, template.title);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.author = template.author;
            this.expander.description = template.description;
            this.expander.coverImage = template.coverImage;
            this.expander.genre = template.genre;
            this.expander.activityName = template.activityName;
            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // The static playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the expanded one.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expandedPlaylist);
            Intent expandedBroadcast = new Intent();
            expandedBroadcast.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedBroadcast.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(expandedBroadcast);
            if (saveAfterExpanding)
            {
              // The save reuses the same file name and moves the status on to SAVING, then SAVED
              // or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.lorroVio.Audio596879.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or file name is handled inside savePlaylist as a save error.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    try
    {
      // The time is taken before loading, so time spent reading the file does not count toward the
      // age. For example, with a one-day limit of 86,400,000 ms, a timestamp 25 hours old gives an
      // age of 90,000,000 ms, so the playlist is STALE and null is returned. A timestamp in the
      // future gives a negative age and is also STALE.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        long age = now - this.loader.timestamp;
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(playlist);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced by one that wraps the playlist; onDestroy checks for SAVING so it
      // does not cancel it.
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty file name, or an IOException during the write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Every status change is also persisted so that other components see it without binding to the
    // service.
    persistStatus("STATUS", status);
  }

  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.lorroVio.Audio596879.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.lorroVio.Audio596879.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.lorroVio.Audio596879.PlaylistManager.action.LOAD", null, context, Audio596879_PlaylistManager.class);
    intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 accepts a saved playlist whatever its timestamp.
    intent.putExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * The status is always attached; the file name and playlist id only when they are not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorroVio.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * The prefix matches every action and broadcast name used here, but not the extra keys, which
   * use a different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.lorroVio.Audio596879.PlaylistManager.";
  }
}
