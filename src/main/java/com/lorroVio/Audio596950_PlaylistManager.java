/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from resource
 * string arrays, or saves a playlist, as chosen by the intent action, and reports each outcome
 * through local broadcasts. The work runs on the service's worker thread in onHandleIntent, while
 * cancel intents are acted on at once in onStartCommand, which sets volatile flags and cancels the
 * loader or expander that a running job may be using. The last loaded or expanded playlist sits in
 * a static field that the expand and save actions read, so one of those must have succeeded before
 * them. Every setStatus call also writes the status to shared preferences, which the static status
 * helpers read back.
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

public class Audio596950_PlaylistManager extends IntentService
{
   /**
    * Static, so it outlives this service instance; expand and save both start from whatever
    * playlist it holds.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the main thread (onStartCommand, onDestroy) changes its state while the
    * worker thread is using it; each load and each save replaces it with a new loader.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel intent and never cleared, so later load or expand intents handled by
    * this same instance end as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status, sent in error and not-loaded broadcasts; onDestroy reads
    * it so that it does not cancel a save.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;

   /* package */ static final String BCAST_ACTION_PREFIX = "com.lorroVio.Audio596950.PlaylistManager.";
   
   /**
    * Broadcast actions
    */
   public static final String BCAST_PLAYLIST_ERROR = BCAST_ACTION_PREFIX + "broadcast.ERROR";
   public static final String BCAST_PLAYLIST_LOADED = BCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BCAST_PLAYLIST_EXPANDED = BCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BCAST_PLAYLIST_SAVED = BCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   
   /**
    * Intent actions
    */
   public static final String ACTION_LOAD = BCAST_ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = BCAST_ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = BCAST_ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = BCAST_ACTION_PREFIX + "action.CANCEL";
   
   /**
    * Extras keys
    */
   public static final String EXTRA_FILENAME = "com.lorroVio.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static final String EXTRA_PLAYLIST_ID = "com.lorroVio.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * When absent, the load action uses one day; a value of zero or less turns the freshness check
    * off.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS";
   // expander:
   public static final String EXTRA_FILES_RES_ID = "com.lorroVio.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.lorroVio.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   // status:
   public static final String EXTRA_STATUS = "com.lorroVio.PlaylistManager.extra.STATUS";

   public Audio596950_PlaylistManager()
   {
      // The name given to the worker thread on which onHandleIntent runs.
      super("Audio596950_PlaylistManager");
   }

   static void setCurrentPlaylist(final Playlist playlist)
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
      
      // Set before any intent is handled, since onCreate runs before onHandleIntent; every
      // broadcast helper uses it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While saving, the loader holds the playlist being written, so it is left alone and the
      // save can finish.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null) {
         // Handled here on the main thread because onHandleIntent would only see this intent after
         // the current job ends; the intent is still passed on to super and reaches
         // onHandleIntent, which does nothing with it.
         if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel the loading process if still ongoing
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Cancel the expanding process if still ongoing
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }      
      return super.onStartCommand(intent, flags, startId);
   }   
   
   /**
    * Loads, expands or saves the playlist depending on the intent action, and broadcasts the outcome.
    */
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent == null) {
         return;
      }
      Playlist playlist = null;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // The one-day default applies only when the extra is missing; createLoadIntent always
         // passes 0, which skips the age check.
         final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
         // A null or empty filename ends with ERROR_LOADING; broadcastError leaves a null filename
         // out of the broadcast.
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         playlist = loadPlaylist(filename, maxAge);
         // Any cancellation flag seen after loading, even one on an expander from an earlier
         // expand, overwrites the status set by loadPlaylist and discards the result, so it never
         // becomes current.
         if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Remember the playlist
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
         }
         else {
            // The status tells receivers why no playlist came back, e.g. STALE for a file older
            // than the max age, or NOT_FOUND for a missing file.
            final Intent broadcast = new Intent();
            broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
         }
      }
      else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         // Snapshot of the shared playlist, so later steps work on one object even if the static
         // field changes.
         final Playlist rawPlaylist = currentPlaylist;
         if (rawPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;            
         }
         final String playlistId = rawPlaylist.id;
         final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A null filename passes this test, but savePlaylist then rejects it and reports
         // ERROR_SAVING.
         final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, rawPlaylist.id);
            playlist = null;
            return;
         }
         else {
            final Resources resources = getResources();
            if (resources != null) {
               // The expander is stored in the field before the build starts so that a cancel
               // intent can stop it while tracks are being added; it copies the raw playlist's
               // metadata and appends tracks from the four arrays.
               expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
               final String[] filenames = resources.getStringArray(filesResourceId);
               final String[] titles = resources.getStringArray(titlesResourceId);
               final String[] descriptions = resources.getStringArray(descriptionsResourceId);
               final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
               expander.description = rawPlaylist.description;
               expander.coverImage = rawPlaylist.coverImage;
               expander.genre = rawPlaylist.genre;
               expander.author = rawPlaylist.author;
               expander.activityName = rawPlaylist.activityName;
               playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
         }
         // Catches a cancel that arrived while the expander was building.
         if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service gets the expanded playlist before the broadcast goes out.
            AudioService.playlistExpanded(playlist);
            final Intent broadcast = new Intent();
            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Remember the playlist
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding) {
               // savePlaylist sets its own SAVING and SAVED or ERROR_SAVING statuses and sends its
               // own broadcast after the expanded one.
               savePlaylist(playlist, filename);
            }
         }
         else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      }
      else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         // Saves the shared playlist; a null playlist or a missing or empty filename ends in
         // ERROR_SAVING.
         savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
         // Cancellation is handled in onStartCommand
      }
   }

   /**
    * Loads the playlist from the given file; returns null if it is older than maxAgeMillisecs (when positive),
    * missing, cancelled or unreadable.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      try {
         // The time is taken before loading, so the age is measured from when the load started
         // rather than when it finished.
         final long now = System.currentTimeMillis();
         loader.load(this, filename);
         // A cancelled or failed load returns null and leaves the status as it was, usually
         // LOADING.
         if (loader.isCancelled() || loader.hasFailed()) {
            playlist = null;
         }
         else {
            // Example: with a max age of 86400000 ms (one day) and a timestamp 172800000 ms before
            // now, the age exceeds the limit and the playlist is STALE; a negative age, meaning a
            // timestamp later than now, is also treated as stale.
            final long ageOfLoadedPlaylist = now - loader.timestamp;
            if (maxAgeMillisecs > 0
            && (ageOfLoadedPlaylist < 0
             || ageOfLoadedPlaylist > maxAgeMillisecs)) {
               setStatus(PlaylistStatus.STALE);
               playlist = null;
            }
            else {
               playlist = loader.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.playlistLoaded(playlist);                  
            }
         }
      } catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
         playlist = null;
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
         playlist = null;
      }
      return playlist;
   }

   private void savePlaylist(final Playlist playlist, final String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Reuses the loader type as a writer; the new loader replaces any load loader, and
         // onDestroy skips cancelling it while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Reached for invalid arguments and after an IOException alike, so both show up as
      // ERROR_SAVING with the filename, if not null.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Called only from the worker thread, so the synchronous commit in persistStatus does not block
    * the main thread.
    */
   private void setStatus(final PlaylistStatus status)
   {
      this.status = status;
      persistStatus("STATUS", status);
   }

   private void persistStatus(final String key, final PlaylistStatus status)
   {
      // This preferences name and the STATUS key must match the ones getStatus reads.
      final SharedPreferences preferences = getSharedPreferences("com.lorroVio.Audio596950.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN until some status has been written; the stored value is whatever setStatus
    * wrote last, so it can come from a job in an earlier run of the service.
    */
   static PlaylistStatus getStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences preferences = context.getSharedPreferences("com.lorroVio.Audio596950.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }   
   
   /**
    * Reads the stored status, so callers in other components can check progress without a
    * reference to the service.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds an explicit intent aimed at this service; passing 0 as the max age makes any saved
    * playlist count as fresh.
    */
   static Intent createLoadIntent(final Context context, final String filename) 
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio596950_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // maxAge == 0: the playlist freshness is not checked
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;   
   }
   
   private void broadcastSaved(final String filename)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction(BCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
   }
   
   /**
    * Always includes the current status; the filename and playlist id are added only when not
    * null.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction(BCAST_PLAYLIST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

   /**
    * Lets callers outside the package build or match action strings that use the same prefix.
    */
   public static String getActionPrefix()
   {
      return BCAST_ACTION_PREFIX;
   }
}
