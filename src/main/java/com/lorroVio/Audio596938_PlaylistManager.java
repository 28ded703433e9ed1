/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a local broadcast and writes its latest status to shared preferences so other
 * components can poll it through readStatus and the is... helpers. CANCEL is handled in
 * onStartCommand, ahead of the queue, and LOAD, EXPAND and SAVE run one at a time in
 * onHandleIntent. The static current playlist is shared across them: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it, so they need an earlier LOAD or setCurrentPlaylist call. The
 * loader and expander fields let a cancel reach whatever work is running.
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

public class Audio596938_PlaylistManager extends IntentService
{
    /**
     * Broadcast and action names share this prefix, which getActionPrefix exposes to receivers;
     * extras use the separate BASE prefix below, so both sides must build names from these
     * constants.
     */
    private static final String ACTION_BASE = 
        "com.lorroVio.Audio596938.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_BASE; }
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
        ACTION_BASE + "broadcast.ERROR";
    private static final String BASE = 
        "com.lorroVio.PlaylistManager.";
    private static final String EXTRA_FILENAME = 
        BASE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
        BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
        BASE + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = 
        BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        BASE + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The worker thread replaces these for each request, while onStartCommand and onDestroy read
     * them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is visible to any caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true in this class; once set, any later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last persisted and is copied into NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // most recent status
     
    public Audio596938_PlaylistManager() 
    {
        super("Audio596938_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // During a save the loader field holds the saving loader, so it is left alone; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if ((expander.isPending()) || (expander.isRunning()))
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before IntentService queues the intent, so CANCEL takes effect at once instead of
        // waiting behind queued work; super still queues it, and onHandleIntent then ignores it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The service is asked to stop, and onDestroy then repeats the cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a load older than one day counts as stale; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                // A null or empty filename ends the request as ERROR_LOADING without touching the
                // loader.
                if ((filename != null) && (!"".equals(filename)))
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // if cancelled or if someone who we didn't tell to cancel called cancel(),
                // then return w/o announcing the loaded playlist
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || 
                    ((expander != null) && (expander.isCancelled())))
                {
                    // This check runs before the null check because a cancelled loader also makes
                    // loadPlaylist return null; a cancel is thus reported as CANCELLED_LOADING
                    // rather than NOT_LOADED.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null covers stale, missing, failed and IO-error loads; the status extra tells
                // them apart, e.g. STALE.
                if (loadedPlaylist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    setCurrentPlaylist(loadedPlaylist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else
                {
                    Intent badIntent = new Intent();
                    badIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    badIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    badIntent.putExtra(EXTRA_STATUS, status.name());
                    badIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(badIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Shadows the static field with a snapshot, so the whole request works on one
                // playlist.
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String srcId = null;
                if (currentPlaylist != null)
                {
                    srcId = currentPlaylist.id;
                    // All four array IDs are required: a missing extra yields 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // Checked before any resource work, so a cancel received earlier skips the
                    // expansion entirely.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before the build so a CANCEL arriving while
                            // tracks are added can reach it.
                            expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The expanded playlist inherits the source's author, description,
                            // cover image, genre and screen.
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.coverImage = currentPlaylist.coverImage;
                            expander.genre = currentPlaylist.genre;
                            expander.activityName = currentPlaylist.activityName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // if cancelled or if someone who we didn't tell to cancel called cancel(),
                    // then return w/o announcing the expanded playlist
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);
                        return;
                    }
                    
                    // Null when getResources returned null or the build produced nothing.
                    if (expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later SAVE writes the
                        // expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs on the same thread after the EXPANDED broadcast, so
                        // listeners see EXPANDED first, then SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcId);
                        return;
                    }
                }
                else
                {
                    // No current playlist exists, so neither a filename nor a playlist id goes
                    // into the error broadcast.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here and again in savePlaylist; while it is SAVING, onDestroy leaves the
                // loader running.
                updateStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename turns into ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh; otherwise it returns null and
     * leaves the reason in status. For example, with maxAge 86400000 and a file stamped two days
     * ago, age is 172800000 > maxAge, so the status becomes STALE. A timestamp in the future
     * (negative age) is also stale, and a maxAge of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, 
        long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        // Assigned before load so a CANCEL during the load can mark this loader.
        loader = new Playlist.PlaylistLoader();
        try 
        {
            // Taken before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Status is left as LOADING here; onHandleIntent then reports either the cancel or
            // NOT_LOADED.
            if ((loader.isCancelled()) || (loader.hasFailed()))
                return null;
            long age = now - loader.timestamp;
            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                updateStatus(PlaylistStatus.STALE);
            else
            {
                loadedPlaylist = loader.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(loadedPlaylist);
            }
        } 
        catch (FileNotFoundException e) 
        {
            // FileNotFoundException is an IOException, so this catch must come first to report
            // NOT_FOUND instead of ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist to save; a CANCEL can then mark
        // this loader too.
        loader = new Playlist.PlaylistLoader(playlist);
        
        try 
        {
            loader.save(this, filename);
            saved = true;
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        // The flag stays false only when save threw, so each failed save yields exactly one error
        // broadcast.
        if (!saved)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Writes both the in-memory field and the preferences, so pollers in other components see the
     * same status.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }
    
    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.lorroVio.Audio596938.PlaylistManager", 
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the matching broadcast is sent.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns the last persisted status, or UNKNOWN if none has been saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            contextWrapper.getSharedPreferences("com.lorroVio.Audio596938.PlaylistManager", 
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                String statusName = 
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string comes from persistStatus as an enum constant name, so valueOf
                // maps it back.
                status =  PlaylistStatus.valueOf(statusName);
             }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so this works even when the service is not running; after a
        // cancel or error it returns false.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context); 
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 disables the staleness check, so a successfully read file is always
        // accepted.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio596938_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    private void broadcastSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed, e.g. CANCELLED_EXPANDING
        // versus ERROR_EXPANDING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
