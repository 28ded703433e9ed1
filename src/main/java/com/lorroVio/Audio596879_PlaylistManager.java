package com.lorroVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. It reports
 * results through local broadcasts and persists its status so readStatus can see it.
 */
public class Audio596879_PlaylistManager extends IntentService
{
  /**
   * This is static so it outlives a service instance; it is replaced after each successful load or
   * expand.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  public Audio596879_PlaylistManager()
  {
    super("Audio596879_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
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
    // The loader field also holds the saving loader, so it is not cancelled while a save runs.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here rather than in onHandleIntent, because queued intents run one after
    // another and a cancel there would wait behind the running job.
    if ((paramIntent != null) && ("com.lorroVio.Audio596879.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.lorroVio.Audio596879.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String localObject = paramIntent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME");
        // The max age defaults to one day (86400000 ms); a value of 0 or less turns the age check
        // off.
        long l = paramIntent.getLongExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename ends as ERROR_LOADING.
        if ((localObject != null) && (!"".equals(localObject)))
        {
          Playlist localPlaylist = loadPlaylist(localObject, l);
          // Cancellation is checked only after the load returns.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(localObject, null);
            return;
          }
          // Success broadcasts PLAYLIST_LOADED. Failure falls through to PLAYLIST_NOT_LOADED,
          // which carries the status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or
          // LOADING).
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist;
              localIntent2.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", localObject);
              localIntent2.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcaster.sendBroadcast(localIntent2);
            }
            return;
          }
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          localIntent1.putExtra("com.lorroVio.PlaylistManager.extra.STATUS", this.status.name());
          localIntent1.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", localObject);
          this.broadcaster.sendBroadcast(localIntent1);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localObject, null);
        return;
      }
      if ("com.lorroVio.Audio596879.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null)
        {
          String str2 = localPlaylist2.id;
          int n = 0;
          int i = paramIntent.getIntExtra("com.lorroVio.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.lorroVio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            n = 1;
          Playlist localPlaylist1;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist2.id);
            localPlaylist1 = null;
            return;
          }
          else if (localPlaylist2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The expander is kept in a field so that CANCEL and onDestroy can stop it.
              this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
              if (this.expander != null)
              {
                // Four string arrays, read by resource id: files, titles, descriptions and track
                // types.
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.author = localPlaylist2.author;
                localPlaylistExpander.description = localPlaylist2.description;
                localPlaylistExpander.coverImage = localPlaylist2.coverImage;
                localPlaylistExpander.genre = localPlaylist2.genre;
                localPlaylistExpander.activityName = localPlaylist2.activityName;
                localPlaylist1 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist1 = null;
              }
            }
            else
            {
              localPlaylist1 = null;
            }
          }
          else
          {
            localPlaylist1 = null;
          }
          // Cancellation is checked after build returns.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist1 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(localPlaylist1);
            if (localPlaylist1 != null)
            {
              Intent localIntent5 = new Intent();
              localIntent5.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent5.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist becomes the current one.
              currentPlaylist = localPlaylist1;
              localIntent5.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              this.broadcaster.sendBroadcast(localIntent5);
            }
            // The save runs on the same worker thread, so the status goes from EXPANDED to SAVING
            // to SAVED or ERROR_SAVING.
            if (n != 0)
            {
              savePlaylist(localPlaylist1, str3);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.lorroVio.Audio596879.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is current; a null playlist or an empty name gives
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.lorroVio.Audio596879.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        // If the load is cancelled or fails, this returns null and leaves the status as it was.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is now minus the saved timestamp, and a negative age counts as stale. With a max
          // of 86400000 ms, a file saved 25 hours ago (90000000 ms) is STALE and returns null.
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(localPlaylist);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saving reuses the loader field; onDestroy relies on the SAVING status to leave it alone.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Every change is written with commit, which is synchronous, so readStatus elsewhere sees it at
   * once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    persistStatus("STATUS", paramPlaylistStatus);
  }

  private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.lorroVio.Audio596879.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored; valueOf throws on a name that is not an enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lorroVio.Audio596879.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.lorroVio.Audio596879.PlaylistManager.action.LOAD", null, paramContext, Audio596879_PlaylistManager.class);
    localIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 accepts a playlist of any age.
    localIntent.putExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }

  /**
   * A null filename or id is left out of the intent; the current status is always included.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.lorroVio.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  public static String getActionPrefix()
  {
    return "com.lorroVio.Audio596879.PlaylistManager.";
  }
}
