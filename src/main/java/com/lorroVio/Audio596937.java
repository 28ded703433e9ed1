/*
 * Runs an audio player screen: a RecyclerView lists the tracks of a Playlist, and a controls bar
 * below it drives a bound AudioService by sending it start intents for play, pause, stop, previous
 * and next. The playlist is either built at once from array resources or, when
 * Playlist.isExpandable says so, obtained from Audio596937_PlaylistManager, which loads, expands
 * and saves it in the background and reports back through local broadcasts to
 * PlaylistManagerReceiver. The service's state, position and title arrive the same way through
 * AudioServiceReceiver and feed the seek bar, the time labels and the play/pause buttons. onStart
 * binds the service and registers the receivers, and onStop undoes both, so the screen only
 * listens while it is visible. A per-track context menu leads to a track info dialog, sharing,
 * cache and playback actions, and setting the file as ringtone, notification or alarm sound once
 * the needed permissions are granted.
 */
package com.lorroVio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Audio player activity: shows the playlist in a list and the player controls below it.
public class Audio596937 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.TrackClickListener,
    AudioListAdapter.TrackContextMenuListener
{
    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with the player's state. doInBackground returns true when any entry was changed, and
     * onPostExecute then redraws the list. It reads the playlist, cache service, audio service and
     * recycler view through the activity field, so that field must be set before execute is
     * called.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Screen whose playlist, cacheService, audioService and recyclerView the task reads; both
         * doInBackground and onPostExecute dereference it without a null check.
         */
        Audio596937 activity;
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Synchronize the cache state of every track with the files on disk and the player state.
            if (playlist != null && activity.cacheService != null) {
                // While NetworkUtil.isOnline() returns false, every pinned entry below is unpinned
                // and every DOWNLOADED entry is reset to NONE, even when its file is still on
                // disk.
                final boolean allowCache = NetworkUtil.isOnline();
                // allowDownload only gates the re-queue step further down: QUEUED entries are
                // passed to requestDownload only while it is true.
                boolean allowDownload = NetworkUtil.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds a different playlist, isPlaylistActive is false, and
                    // every later check that needs a current item of this playlist fails on that
                    // flag alone, whatever item.matches returns.
                    final boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    // isCancelled() is checked before each track, so cancel(true) from onStop ends
                    // the pass early; changes already written to the cache service stay in place.
                    for (int n = 0; n < trackCount && !isCancelled(); ++n) {
                        final AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                // Verify that the file of an item tagged as cached still exists.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while online and while
                                // cacheFileExists finds its file; otherwise it is unpinned and the
                                // row must be redrawn.
                                if (cacheItem.pinned) {
                                    if (!(allowCache && cacheFileExists(activity, cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowCache && cacheFileExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Re-queue queued items and stop items that are no longer playing.
                                CacheItem.Status status = cacheItem.status;
                                // Live streams and items whose isCacheable() is false are never
                                // queued for download, even when their cache entry says QUEUED.
                                if (allowDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isPlaylistActive || !isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is marked STOPPED, for example
                                    // the track that was playing before the service moved to the
                                    // next one.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // Always update the current item.
                            if (isPlaylistActive && isCurrentItem) {
                                // isStreaming picks STREAMING over PLAYING. This runs whether or
                                // not the cache tracks the uri. A current item that is neither
                                // playing nor paused keeps whatever status it had.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player, only the file checks run; play states cannot be
                    // compared with the service, so PLAYING, STREAMING and QUEUED entries are left
                    // as they are.
                    final int trackCount = activity.playlist.size();
                    for (int n = 0; n < trackCount && !isCancelled(); ++n) {
                        final AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.cacheService.isTracked(uri)) {
                                // Verify that the file of an item tagged as cached still exists.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(allowCache && cacheFileExists(activity, cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowCache && cacheFileExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True as soon as any branch above set changed; setPinned(true) on a found DOWNLOADED
            // file counts as a change too, because the row's look differs.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, where the adapter may be touched. A full
            // notifyDataSetChanged is used because the pass does not record which rows changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the string "material" to the static ParentChecker, which all
        // instances of this screen share.
        return Audio596937.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets accentColor and dimColor and tints the controls with them. A paletteColor of -1 means
     * the accent is taken as the colour contrasting with the toolbar theme's background; if that
     * theme attribute does not resolve, accentColor keeps its previous value. dimColor starts
     * equal to the accent and is replaced by a secondary colour derived from the toolbar
     * background and the accent when the theme exists. Play, pause, prev, next, the title and both
     * time labels take the accent.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getContrastingColor(ThemeUtils.getBackgroundColor(this, theme));
            }
        } else {
            this.accentColor = paletteColor;
        }
        this.dimColor = this.accentColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getBackgroundColor(this, theme), accentColor);
        }
         {
            ImageView view = findViewById(R.id.play);
            if (view != null) {
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
         {
             ImageView view = findViewById(R.id.pause);
             if (view != null) {
                 view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
             }
         }
         {
             TextView view = findViewById(R.id.track_title);
             if (view != null) {
                 view.setTextColor(this.accentColor);
             }
         }
         {
             TextView view = findViewById(R.id.time_current);
             if (view != null) {
                 view.setTextColor(this.accentColor);
             }
         }
         {
             ImageView view = findViewById(R.id.prev);
             if (view != null) {
                 view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
             }
         }
         {
             ImageView view = findViewById(R.id.next);
             if (view != null) {
                 view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
             }
         }
         {
             // The shuffle and repeat indicators start dim; updateShuffleIndicator and
             // updateRepeatIndicator switch them to accentColor when a mode is on.
             ImageView view = findViewById(R.id.indicator_shuffle);
             if (view != null) {
                 view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
             }
         }
         {
             ImageView view = findViewById(R.id.indicator_repeat);
             if (view != null) {
                 view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
             }
         }
         {
             TextView view = findViewById(R.id.time_total);
             if (view != null) {
                 view.setTextColor(this.accentColor);
             }
         }
    }

    /**
     * A toolbarColor of -1 leaves the controls bar background untouched, while a paletteColor of
     * -1 is passed on and makes applyThemeColors derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int paletteColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(paletteColor);
    }

    // True if the cache service knows the given cache file and it exists on disk.
    private static boolean cacheFileExists(Audio596937 activity, String filename) {
        // A null or empty file name, or a missing cache service, returns false before getPath is
        // called; only then is the resolved path checked with File.exists.
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getPath(filename)).exists();
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed dialogs: one shows the gathered track info, the other an indeterminate
     * progress dialog while that info is fetched. Both are dropped with removeDialog, so each
     * showDialog after that builds them again in onCreateDialog.
     */
    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596937_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the view, restores the track info and refresh state that onSaveInstanceState wrote,
     * and then gets a playlist in one of three ways: wait for a load or expansion already running
     * in Audio596937_PlaylistManager, ask the manager to load a saved copy, or build it at once
     * from array resources. Binding the service and registering receivers is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // broadcastManager has to exist before onStart registers the receivers and before onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596937_activity_title);

        {
            // The controls bar is a ViewStub. With setInflatedId(View.NO_ID) the inflated root
            // keeps whatever id the music_controls layout gives it instead of taking the stub's
            // id.
            ViewStub controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setLayoutResource(R.layout.music_controls);
                controls.setInflatedId(View.NO_ID);
                View inflated = controls.inflate();
                if (inflated == null) {
                    controls.setVisibility(View.GONE);
                }
            }
        }
        // Play and pause are kept in fields because setPlayPauseVisible toggles them on every
        // state change; the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        {
            ImageButton button = findViewById(R.id.prev);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = findViewById(R.id.next);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = findViewById(R.id.indicator_shuffle);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = findViewById(R.id.indicator_repeat);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        // recyclerView is used without null checks here and in several handlers, so the layout
        // must contain R.id.recycler. setHasFixedSize tells the RecyclerView that adapter changes
        // do not alter its own size.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // themeIndex is read from AppInfo once per instance; it later picks the app name used in
        // the generic share phrase.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // hasSavedState marks a track info lookup that was under way when the activity was
        // recreated; when the managed progress dialog is restored, onPrepareDialog starts the
        // lookup again from pendingItem.
        boolean hasSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // badStatusPageUrl is kept across recreation so that isNewTrackInfo still recognises
            // the same uri afterwards.
            badStatusPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once. updatePlayerUi in onStart keeps it while this
            // playlist is active, because titleView is then set and statusText is not the no-track
            // text.
            if (statusText != null) {
                setTitleText(statusText);
            }
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once both a playlist and a bound service exist; -1, also
            // the default when the extra is missing, means no auto-play. Whichever of
            // refreshPlaylistView and onServiceConnected sees both first uses it and resets it to
            // -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // While the manager is busy, no new request is made; its finishing broadcast delivers the
        // playlist to PlaylistManagerReceiver. On a fresh start the two flags still need
        // computing, while after recreation they came from the bundle.
        if (Audio596937_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596937_track_types, R.array.Audio596937_track_files);
            }
            // Only an expansion shows the refresh spinner; a plain load in progress does not.
            if (Audio596937_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With the manager idle, an expandable playlist is loaded by the manager from the
            // saved JSON file, and any other playlist is built synchronously from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596937_track_types, R.array.Audio596937_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or being fetched, a max age of 0 accepts any saved file.
                // Otherwise a saved file up to 86400000 ms (24 hours) old is accepted.
                requestPlaylistLoad(showingTrackInfo || hasSavedState?0:DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist from the array resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same storage directory, forced source and modes on its
                // expander.
                expander.storageDirectory = "Audio596937/playlist_1";
                // addTracks returns the expander to keep working with, so its result replaces the
                // local variable.
                expander = expander.addTracks(this, R.array.Audio596937_track_files, R.array.Audio596937_track_titles, R.array.Audio596937_track_descriptions, R.array.Audio596937_track_types);
                expander.forcedSource = Playlist.Source.AUTOMATIC;
                // getShuffleMode and getRepeatMode prefer the stored preference, so the user's
                // last choice applies to the newly built playlist.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityName = getClass().getName();
                playlist = expander.build();
                // refreshPlaylistView creates the adapter here; with no service bound yet its
                // auto-play part is skipped and onServiceConnected takes care of it.
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAds.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Tints the controls once from the theme, before any toolbar swatch is known;
        // onToolbarSwatchReady runs the same method again with the palette colour.
        applyThemeColors(-1);
    }

    /**
     * Binds AudioService and registers the three local receivers. The null checks and the
     * bindingPending flag keep a repeated onStart from binding or registering twice before onStop
     * releases them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPodcastMode(this);
        if (!serviceBound && !bindingPending) {
            // bindingPending is set before bindService because serviceBound only becomes true
            // later, inside onServiceConnected.
            bindingPending = true;
            Intent intent = new Intent("com.lorroVio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorroVio.broadcast.STATE_CHANGED");
            filter.addAction("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorroVio.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorroVio.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorroVio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // through the same manager reach the receiver.
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorroVio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorroVio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Runs before the service has connected; with no service it shows the idle controls, and
        // onServiceConnected calls it again with real data.
        updatePlayerUi();
    }

    /**
     * After a stop, an expandable playlist is brought back according to the manager's last status:
     * EXPANDED triggers a new expansion and SAVED loads the file if it is at most a day old; any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.refresh();

            PlaylistStatus status = Audio596937_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position and the playlist's state and current track are written on every pause,
     * so restoreListPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ContentAds.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding it, cancels the cache sync, unbinds the player and unregisters the
     * receivers, so no broadcast reaches a stopped screen.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (Audio596937_PlaylistManager.isSavingOrExpanding(this)) {
            } else {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again; unbindService does not lead
            // to onServiceDisconnected, so nothing else resets them.
            serviceBound = bindingPending = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references when the activity goes out of scope.
        titleView = null;
        // seekBar and titleView are looked up again when needed: updatePlayerUi reassigns seekBar,
        // and setTitleText finds titleView again. A null titleView also makes updatePlayerUi take
        // the service's title once more.
        seekBar = null;
        // Besides removing the spinner, this clears startProgressWhenReady, so a recreated options
        // menu does not restart the spinner.
        stopRefreshAnimation();
    }

    /**
     * A running metadata lookup is cancelled and its item dropped; clearing audioService makes
     * every later player check that tests it fail.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores under the same keys what onCreate reads back. trackInfoScrollY is refreshed from the
     * dialog's scroll view only while the info dialog is showing, so onPrepareDialog can restore
     * the scroll after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a lookup is under way; its presence in the bundle is
        // what onCreate uses to set hasSavedState.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", badStatusPageUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected LinearLayoutManager layoutManager;
    /**
     * Asks Audio596937_PlaylistManager to rebuild the playlist from the four array resources
     * (files, titles, descriptions, types) and to save it afterwards to the JSON file. A playlist
     * built with the same settings as in onCreate, but with no tracks added, is handed over first
     * through setCurrentPlaylist. PlaylistManagerReceiver stops the spinner started here on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.lorroVio.Audio596937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596937_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageDirectory = "Audio596937/playlist_1";

        expander.forcedSource = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityName = getClass().getName();
        Audio596937_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596937_track_files);
        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596937_track_titles);
        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596937_track_descriptions);
        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596937_track_types);
        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596937_playlist.json");
        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved row and handles pending auto-play. Auto-play
     * needs both a playlist and a bound service; otherwise the request waits for
     * onServiceConnected. A stored index starts only when the service is stopped, or paused on a
     * different playlist, so a paused session of this playlist is never interrupted. Example:
     * AutoPlayTrack 3 with the service stopped plays track 3, and the index then becomes -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity itself fills three parameters; it implements both AudioListAdapter
            // listener interfaces.
            AudioListAdapter adapter = new AudioListAdapter(
                Audio596937.this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio596937
            );
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter holds the playlist, so the scroll targets existing rows.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist = false;
            if (autoPlayTrackIndex >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)
                    ) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no stored index, the first track starts only if autoPlayPending was set;
                // otherwise the method returns here without touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                Playlist activePlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)
                ) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Marks the track current in the local playlist, hands the whole playlist to the service and
     * sends it a play intent carrying the index. The item is looked up through the adapter only to
     * confirm that the row exists; with no row or no service nothing is sent, although the local
     * current track has already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentTrack(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorroVio.extra.TRACK_INDEX", position);
            // startService keeps the service running after this activity unbinds in onStop; a
            // service that is only bound ends with its last client.
            startService(intent);
            // Clearing titleView makes the next updatePlayerUi take the new track's title from the
            // service instead of keeping the old status text.
            titleView = null;
            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected refresh the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorroVio.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * mode's name so getRepeatMode returns it next time; commit writes synchronously. The toast
     * appears only for non-empty text: menu choices pass null and stay silent, while the repeat
     * button passes a message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be a different
     * object. The local playlist is reshuffled whenever shuffle turns on and it exists; the
     * service's playlist is reshuffled only when hasSameOrder reports a different order from the
     * local one, or when there is no local playlist.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; this.playlist below refers to the activity's own playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean resetActiveTrackIndex = false;
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        resetActiveTrackIndex = true;
                    }
                } else {
                    resetActiveTrackIndex = true;
                }
                if (resetActiveTrackIndex) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are fallbacks only when
     * loadRepeatMode returns null, which happens only when getPrefs returns null. A missing key
     * reads as OFF inside loadRepeatMode, so a first run yields OFF rather than the playlist's own
     * mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: a missing key reads as SEQUENTIAL in loadShuffleMode, so the
     * playlist and service values are reached only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that names no RepeatMode constant; the
     * values applyRepeatMode writes come from name() and are valid.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String prefMode = prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(prefMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String prefMode = prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefMode);
        }
        return mode;
    }

    /**
     * Reads listIndex from the activity's own preferences file, where saveListPosition wrote it;
     * before any save the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible
     * (NO_POSITION), plus the playlist's state and current track. Nothing is written before the
     * layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shapes the menu from flags: share is shown as an action with its own icon or removed, and
     * the refresh item stays only when needRefreshAction is set. Keeping refreshMenuItem lets
     * startRefreshAnimation put the progress view on it; if an expansion asked for the spinner
     * before the menu existed, startProgressWhenReady starts it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry, and a repeat mode outside ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu subMenu = shuffleItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    MenuItem selectedItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (selectedItem != null) {
                        selectedItem.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    int itemId = R.id.repeat_mode_off;
                    switch (mode) {
                        case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                        case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    }
                    MenuItem selectedItem = subMenu.findItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Returns true for handled items. The shuffle entries never set handled, so after applying the
     * mode they are also passed to super; the repeat entries do nothing without a playlist and
     * then reach super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // The share text is chosen in order: the service's now-playing text unless it is
                // the no-track text, followed by the item's url when shouldShareUrl allows; else
                // describeItem of the local current track; else a phrase with the app name.
                // Example: now playing "Song A" with a shareable url gives the listening_to text
                // for "Song A", a space, then the url.
                String listeningTo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem validItem = audioService.getCurrentItem();
                    if (validItem != null && validItem.shouldShareUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += validItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentTrack() != -1) {
                    // describeItem already passes its result through the listening_to format, so
                    // the generic fallback below mainly serves the service branch.
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                // If still empty then share a generic phrase with the app name.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Reload the playlist from its source.
                saveListPosition();
                // The expansion starts after the current row has been saved, so the refreshed list
                // returns to the same place.
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
            case R.id.shuffle_mode_on: applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;
            case R.id.repeat_mode_off: if (playlist != null) { applyRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; } break;
            case R.id.repeat_mode_single: if (playlist != null) { applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; } break;
            case R.id.repeat_mode_all: if (playlist != null) { applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflated view of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts for the info dialog. loadTrackInfo sets them and clears artist, album and year;
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the context menu before showDialog, read in
     * onPrepareDialog, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * volatile makes a write from any thread visible to the reads in isNewTrackInfo.
     */
    volatile String badStatusPageUrl;
    /**
     * True while the info dialog is up: loadTrackInfo sets it and the dialog's OK and cancel
     * handlers clear it. A saved true makes onCreate request the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position kept across the
     * permission and write-settings round trips; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped; the controls and the service receiver act only while it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected reads back. Track info appears only when the item exists; the ringtone
     * entry also needs a phone, while notification, alarm and share depend only on their flags. An
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterItemPosition) {
        final int itemId = adapterItemPosition;
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (isPhone()) {
                    menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track position set in
     * onCreateTrackContextMenu. Every handled group returns true; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track position, so the item is passed to super untouched.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            // Opening the progress dialog starts the lookup: onPrepareDialog reads pendingItem and
            // launches the task that fits the item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // On Android 6 (API 23) and later, the app must first be allowed to modify system
            // settings; requestWriteSettings sends the user to that screen, and onActivityResult
            // continues with the same type and position.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // The app-name phrase replaces the text only if describeItem returned an empty string;
            // a missing playlist or item ends in an error toast and nothing is shared.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            // If still empty then share a generic phrase with the app name.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Groups 11 to 19 act on the cache or the player for the track at itemId; any other
            // group goes to super.
            default: switch(item.getGroupId()) {
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Download, then play. requestId is taken before the load
                                    // intent's own RequestCodes.next(), so the two PendingIntents
                                    // get different request codes. With flags 0, an equal intent
                                    // under the same code would return the existing PendingIntent
                                    // and keep its old extras.
                                    int requestId = RequestCodes.next();

                                    // Another local that shadows the field; it supplies the
                                    // playlist id extra.
                                    Playlist playlist = this.playlist;
                                    String trackTitle = audioItem.title;

                                    Intent intent = new Intent("com.lorroVio.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.lorroVio.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);

                                    if (playlist != null) {
                                        String playlistId = playlist.id;
                                        intent.putExtra("com.lorroVio.extra.PLAYLIST_ID", playlistId);
                                    }
                                    String prefix = Audio596937_PlaylistManager.getActionPrefix();
                                    intent.putExtra("com.lorroVio.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        intent.putExtra("com.lorroVio.extra.TITLE", trackTitle);
                                    }

                                    String requestFilename = "Audio596937_playlist.json";
                                    // A PendingIntent for loading the saved playlist file travels
                                    // inside the play intent, and the play intent itself is
                                    // wrapped in a second PendingIntent for the cache to fire
                                    // after the download.
                                    Intent loadIntent = Audio596937_PlaylistManager.createLoadIntent(this, requestFilename);
                                    PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    intent.putExtra("com.lorroVio.extra.PLAYLIST_LOAD_INTENT", pi);

                                    pi = PendingIntent.getService(this, requestId, intent, 0);
                                    if (pi != null) {
                                        // With a bound cache service the download is requested
                                        // directly; otherwise the same request goes as a DOWNLOAD
                                        // start intent with AUTOPLAY true and the play
                                        // PendingIntent attached.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.url, false, true, pi);
                                        } else {
                                            intent = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            final boolean playOnDownload = true;
                                            intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                                            intent.putExtra("com.lorroVio.extra.AUTOPLAY", playOnDownload);
                                            intent.putExtra("com.lorroVio.extra.AUTOPLAY_INTENT", pi);
                                            startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(Audio596937.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Same download without playing afterwards: requestDownload when the cache service
                // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.requestDownload(audioItem.url);
                                    } else {
                                        Intent intent = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        final boolean playOnDownload = false;
                                        intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.lorroVio.extra.AUTOPLAY", playOnDownload);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(itemId);
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; for any other row the selection is consumed silently.
                case 16: {
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentTrack(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentTrack(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewinds to 0. For the service's current track it seeks the player and clears the
                // stored cache position; for any other row only the cache position is cleared, and
                // only with a bound cache service. The list is redrawn so rows show the new
                // position. Nothing happens without a bound player.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (isPlayingCurrentPlaylist() && playlist.isCurrentTrack(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setContinuePlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String fromUri = playlist.getUrl(itemId);
                                    cacheService.setPlaybackPosition(fromUri, 0);
                                }
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (cacheService != null) {
                                    String fromUri = playlist.getUrl(itemId);
                                    cacheService.setPlaybackPosition(fromUri, 0);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.lorroVio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: return super.onContextItemSelected(item);
            }
        }
        // Every group handled above returns true, even when one of its guards skipped the action.
        return true;
    }

    /**
     * Before Android 6 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        final boolean retVal;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Runs the storage permission step before setting a sound. type selects the sound and doubles
     * as the permission request code, so onRequestPermissionsResult maps it back the same way.
     * When the permission is already granted the sound is set at once; otherwise the system
     * request is shown, behind an explanation dialog when shouldShowRequestPermissionRationale
     * says so, and dismissing that explanation clears the pending request.
     */
    private void requestRingtonePermission(final int type, final int position) {
        // Stored first because the grant arrives in a separate callback that only receives the
        // request code; the position is read back from pendingRequestArg there.
        pendingRequestCode = type;
        pendingRequestArg = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                    Audio596937.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                            );
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            // Permission has already been granted
            switch(type) {
                case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            // Cleared because the request is finished; with them still set, a later
            // onActivityResult for code 50 would run it again.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }


    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Codes 1 to 3 are the sound types from requestRingtonePermission; a grant sets that sound for
     * pendingRequestArg. A denial or an empty result array does nothing. The pending request is
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings access
     * with request code 50; on return onActivityResult checks canWriteSettings and continues with
     * requestRingtonePermission. Declining or dismissing the explanation clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = position;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorroVio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User does not give permission.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * The tag lookup has answered: it is dropped, so a later cancel does not act on it.
     */
    void clearTrackInfoLookup() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The next showDialog(ID_DIALOG_TRACK_INFO) builds the track info dialog afresh.
     */
    void resetTrackInfoDialog() {
        removeDialog(ID_DIALOG_TRACK_INFO);
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns a lookup result into the dialog texts and shows the info dialog, with the work posted
     * to the main-thread handler. A Track that is neither null nor the Track.empty() instance adds
     * its song title under the item title, separated by a blank line, plus a five-line stream
     * summary (status, current and unique listeners, peak, maximum, bitrate); otherwise only the
     * item title is used. The description comes from the playlist item, and the scroll position is
     * reset to the top.
     */
    void loadTrackInfo(final AudioItem item, final Track trackInfo) {
        // Cleared at once rather than in the posted work, so a cancel of the progress dialog in
        // between finds no task and does nothing.
        metadataTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    StringBuilder builder;
                    if (trackInfo != null && trackInfo != Track.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        builder = new StringBuilder();
                        // A streamStatus of 0 shows the offline text; any other value shows the
                        // online text.
                        builder	.append(getString((trackInfo.streamStatus != 0)?R.string.metadata_status_online:R.string.metadata_status_offline)).append(newLine)
                            .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newLine)
                            .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newLine)
                            .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newLine)
                            .append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * True for any non-null uri other than badStatusPageUrl. A null uri never counts as new.
     */
    private boolean isNewTrackInfo(final String url) {
        boolean isNewInfo = false;
        if (url != null) {
            if (!url.equals(badStatusPageUrl)) {
                isNewInfo = true;
            }
        }
        return isNewInfo;
    }

    /**
     * Creates the two managed dialogs; filling them is left to onPrepareDialog, which runs on
     * every show, so the info dialog's view is kept in trackInfoView. OK and cancel on the info
     * dialog clear showingTrackInfo, which onPrepareDialog and onSaveInstanceState both read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case ID_DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                )
                .create();
            break;
            case ID_DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds it anew; with no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the lookup when the progress
     * dialog appears. Each optional section (artist, album, year, stream data, description) shows
     * its heading, rule and text together or hides all three. The lookup task is chosen by item:
     * live streams through TrackLoader, bundled assets through their file descriptor, anything
     * else by uri, each with a callback bound to this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Initialize the data inside the dialog
        switch(id) {
            case ID_DIALOG_TRACK_INFO:
            {
                // Without showingTrackInfo or an inflated view, the dialog is shown with whatever
                // it held before.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView;
                    {
                        textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                textView.setText(getString(R.string.track_has_no_title));
                            } else {
                                textView.setText(trackInfoTitle);
                            }
                        }
                    }
                    View heading;
                    View line;
                    {
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Restore the scroll position once the layout is done.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
            case ID_DIALOG_GETTING_TRACK_INFO:
            {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live uri equal to badStatusPageUrl skips the stream request and shows the
                        // info with empty stream data.
                        if (isNewTrackInfo(item.url)) {
                            // Keeping the task in metadataTask lets the progress dialog's cancel
                            // and onDestroy stop it.
                            final TrackLoader.LoadListener listener = new Audio596937_TrackLookupCallback(this, item);
                            TrackLoader htmlTask = new TrackLoader(listener);
                            metadataTask = htmlTask;
                            htmlTask.execute(item.url);
                        } else {
                            // The result is delivered directly, but loadTrackInfo posts its work,
                            // so the progress dialog is removed only after onPrepareDialog has
                            // returned.
                            loadTrackInfo(item, Track.empty());
                        }
                    } else {
                        final TrackInfoCallback infoCallback = new Audio596937_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // Read the track info from the bundled asset file.
                            AssetMetadataTask loader = new AssetMetadataTask(infoCallback);
                            metadataTask = loader;
                            try {
                                String filename = item.url;
                                // Asset paths are relative to the playlist folder, for example
                                // folder "music" and uri "a.mp3" give "music/a.mp3". A dialog
                                // restored before the playlist has loaded takes the one asset folder.
                                final String subfolder = playlist != null ? playlist.assetFolder : Playlist.ASSET_FOLDER;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    filename = subfolder + '/' + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when the path does not exist.
                                loader.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the user still gets the info dialog, built from the
                                // playlist item alone; the removal is posted, so it happens after
                                // onPrepareDialog returns rather than during it.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                                            loadTrackInfo(item, Track.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset, non-live items are read from their uri.
                            UrlMetadataTask loader = new UrlMetadataTask(infoCallback);
                            metadataTask = loader;
                            loader.execute(item.url);
                        }
                    }
                } else {
                    // No item to look up, as when the dialog is restored without a lookup to
                    // resume: the dialog is removed on the next turn of the main loop and
                    // showingTrackInfo is cleared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                                showingTrackInfo = false;
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each run applies currentTimeVisible and then flips it, so successive runs alternate
            // visible and invisible; resetBlink stops the handler and forces the label visible.
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    private boolean currentTimeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private AudioCacheController pendingLoader;

    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindingPending;
    /**
     * On connection, the service object is read from the binder's reference, which can yield null,
     * and the later checks allow for that. The two playlists are then reconciled: if the service's
     * non-empty playlist matches this one, the activity adopts the service's object so both share
     * current track and order; if the service has none or an empty one, it receives this playlist.
     * Pending auto-play starts afterwards and the mode indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused session of this playlist starts the blinking time label at once, as the
            // Paused case in AudioServiceReceiver does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // An explicit track index from the starting intent wins over a plain pending
                // auto-play. Either is used once and then cleared. As in refreshPlaylistView, the
                // index never interrupts this playlist while it is playing or paused.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // On connection the cache service is pointed at one data file and then asked to merge
            // and delete another, named after this screen, in that order.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio596937_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };


    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;

    private ImageButton playButton, pauseButton;


    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    private CacheSyncTask cacheSyncTask;

    private boolean retainingInstance;

    /**
     * -1 until onCreate reads the value from AppInfo.
     */
    int themeIndex = -1;
    private int toolbarColor;
    private String statusText;
    private boolean needRefreshAction;
    private PodcastMode playbackMode = PodcastMode.STREAM;

    private int accentColor = 0xdfffffff;

    private int dimColor = 0xdfffffff;

    /**
     * Enable the per-track context menu entries and the share action; onCreateTrackContextMenu and
     * onContextItemSelected both check them, so an entry is neither added nor handled while its
     * flag is false.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED take the manager's current playlist,
     * apply the stored modes, pass it to the service through applyPlaylistToService and refresh
     * the list; NOT_LOADED starts an expansion instead, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service unless it plays a different playlist.
                boolean changeOnLoaded = true;
                // Decided before the field is replaced: true when a bound service has no playlist
                // or holds one matching the old playlist, false without a service or when the
                // service holds another playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changeOnLoaded = false;
                }
                final Playlist.RepeatMode repeatMode 		= getRepeatMode();
                final Playlist.ShuffleMode shuffleMode 	= getShuffleMode();
                // This local shadows the field; the assignments below go through
                // Audio596937.this.playlist.
                final Playlist playlist = Audio596937_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio596937.this.playlist = playlist;
                    Audio596937.this.playlist.repeatMode = repeatMode;
                    Audio596937.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio596937.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Only the LOADED branch saves here; an expansion was started with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (changeOnLoaded) {
                        audioService.setPlaylist(Audio596937.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeOnLoaded = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changeOnLoaded = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio596937_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio596937.this.playlist = playlist;
                    Audio596937.this.playlist.repeatMode = repeatMode;
                    Audio596937.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio596937.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (changeOnLoaded) {
                        audioService.setPlaylist(Audio596937.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorroVio.Audio596937.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status string that names no PlaylistStatus. Save and load
                // errors are ignored, and only an expansion error changes the screen.
                String status = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service in the controls: state changes set the play/pause buttons, blink and
     * title; position updates move the seek bar and time label; text changes and errors replace
     * the title. All of it is skipped unless the service holds this playlist, so playback from
     * another playlist leaves this screen idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist are ignored.
                return;
            }
            if ("com.lorroVio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorroVio.extra.STATE");
                // valueOf throws on a missing or unknown state name, so every STATE_CHANGED
                // broadcast must carry a valid STATE extra.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the track's title, shows pause, stops the blink and resets
                    // the position to zero while the track loads.
                    case Preparing:
                        {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            resetBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                    case Stopped:
                        {
                            // seekBar may have been cleared in onStop, so it is looked up again
                            // before resetting it.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            setPlayPauseVisible(false);
                            resetBlink();
                            // The title is blanked on stop unless it already shows the no-track
                            // text, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        {
                            updatePlayerUi();
                            setPlayPauseVisible(true);
                            resetBlink();
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        setPlayPauseVisible(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so its rows can show the current
                // track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorroVio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used directly as seek bar progress, in the same unit as
                // getDuration, which updatePlayerUi uses for the maximum.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorroVio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.lorroVio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A non-empty text is blanked while the
                // service is stopped and the title shows something other than the no-track text,
                // matching the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            } else if ("com.lorroVio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorroVio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorroVio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * The spinner lives on the refresh menu item, which may not exist yet because the options menu
     * is created later; the request is then kept in startProgressWhenReady and onCreateOptionsMenu
     * starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private int rotation = -1;

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
            case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
            default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing media makes setAsRingtone refuse.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules one out.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order external storage, playlist, position and stream type, with a toast for each
     * failure, then hands the item, asset folder and type to SetRingtoneService. Live streams are
     * refused for every sound type.
     */
    private void setAsRingtone(final int position, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type))
                            , Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with a phone.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds the share sentence for a track: the title, then artist, album and year in parentheses
     * joined by ", " with empty ones left out, then the url when shouldShareUrl allows; an item
     * without a title uses just its url. Everything goes through the listening_to format, even the
     * empty string of a null item. Example: title "Song", artist "Band", album "Live", no year
     * gives "Song (Band, Live)".
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = itemTitle;
                }

                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * One Toast created on first use and reused by showToast, so repeated messages update it
     * instead of creating new toasts.
     */
    private Toast toast = null;

    /**
     * Keys in the getPrefs file; a key that no longer matches stored data reads as the default
     * mode.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Hands a playlist to the bound service while keeping the service's current track selected. If
     * the service already plays a different playlist (isSamePlaylist fails), nothing changes and the
     * service keeps its own. Nothing happens without a bound service or with a null argument. The
     * receivers above pass the field itself, so this.playlist and the argument are the same object
     * there.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.isSameAs(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist.
                    int index = activePlaylist.getCurrentTrack();
                    // The service's own index is kept only when it is set and still points at the
                    // item being played; otherwise that item is searched in the new playlist,
                    // first as an item and then by url. An item found in neither way leaves index
                    // at -1, and the new playlist's current track stays unchanged.
                    if (index == -1 || !AudioItem.same(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentTrack(index);
                    }
                }
                // The player's state is copied onto the playlist whenever the service has a
                // playlist, including when the index work above was skipped.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }


    private int autoPlayTrackIndex = -1;

    /**
     * Request code 50 is the return from the write-settings screen; resultCode is ignored and
     * canWriteSettings is checked directly. With access granted, the pending sound request
     * continues at the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch(requestCode) {
            case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * mode restore the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own icon; OFF and ALL_TRACKS share one icon and differ by tint, dim for
     * OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Transport buttons work through start intents to the service. Play first hands over the local
     * playlist and starts its current track, or index 0 without a playlist. Prev and next reach
     * the service only while it holds this playlist; otherwise they move the local current track
     * and redraw the list, so the highlighted row changes without playback. Shuffle toggles
     * between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentTrack() : 0;
                    intent.putExtra("com.lorroVio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intentNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intentNext);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Redraws the controls from the service. Unless the service holds this playlist, everything
     * resets to an idle look: disabled seek bar, play button, 0:00 for both times and the no-track
     * title. Otherwise the seek bar maximum is the duration, progress and labels follow the
     * current position, with -1 from the service shown as 0:00, and while playing progressUpdater
     * is scheduled one second out.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the status text only when nothing real is shown
                    // yet: no cached title view, no text, or the no-track text. playTrackAt and
                    // onStop clear titleView to force the replacement.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself each second for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service holds this playlist; the time label follows the drag whenever a service
                // is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Ticks once per second while playing: reads the position, updates seek bar and label, then
     * reposts itself. The chain ends once the service no longer plays, the service is gone, or
     * seekBar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Not ready
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist, accepting a file no older than
     * maxLoadFileAgeMillisecs. PlaylistManagerReceiver takes PLAYLIST_LOADED as the result and
     * answers PLAYLIST_NOT_LOADED by starting an expansion.
     */
    private void requestPlaylistLoad(long maxLoadFileAgeMillisecs) {

        Intent serviceIntent = new Intent("com.lorroVio.Audio596937.PlaylistManager.action.LOAD", null, this, Audio596937_PlaylistManager.class);

        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596937_playlist.json");
        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadFileAgeMillisecs);

        startService(serviceIntent);
    }

    /**
     * The playlist to save goes through the manager's static setCurrentPlaylist, and the intent
     * carries only the file name.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.lorroVio.Audio596937.PlaylistManager.action.SAVE", null, this, Audio596937_PlaylistManager.class);

        serviceIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596937_playlist.json");
        Audio596937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * visible true means "show pause", and it applies only while the service holds this playlist;
     * in every other case the play button shows. After each call, when both buttons exist, exactly
     * one of them is visible.
     */
    private void setPlayPauseVisible(boolean visible) {
        final boolean isCurrent = visible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState and for the no-track comparisons
     * elsewhere; it is updated even when the view cannot be found.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Needs currentTimeView, which setCurrentTimeText finds on first use. After stopping the
     * blink, the label is forced visible because the blink may have stopped in its hidden phase.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
