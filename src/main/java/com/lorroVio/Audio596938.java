/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService that does the playing. The playlist is either built at
 * once from resource arrays, or loaded and expanded by the Audio596938_PlaylistManager service,
 * which answers through local broadcasts to PlaylistManagerReceiver. Player state and progress
 * come back through AudioServiceReceiver. The playlist field is shared by the activity, the list
 * adapter and the service, and on bind it may be swapped for the service's own instance. onStart
 * binds the player and registers the receivers, onStop undoes both, and shuffle and repeat modes
 * persist in SharedPreferences. A per-track context menu offers track info dialogs, sharing, cache
 * actions, and setting ringtone, notification or alarm sounds behind WRITE_SETTINGS and storage
 * permission checks.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.annotation.ColorInt;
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

/**
 * The activity is its own click listener for the transport buttons, and its own TrackClickListener
 * and TrackContextMenuListener for the adapter. So a row tap lands in onTrackSelected and a long
 * press lands in onCreateTrackContextMenu.
 */
public class Audio596938 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {

    /**
     * One static checker is shared by every instance of this activity, and isParentReachable asks
     * it about the "material" parent for this instance.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    /**
     * The parent class names come from a string-array resource rather than code, so the navigation
     * parents can change without touching this class.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio596938_activity_title); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop, so results that arrive while the activity is stopped are not seen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Both results of the ringtone service are accepted silently.
        }
    }

    /**
     * Handles the five actions the playlist manager broadcasts. LOADED and EXPANDED install the
     * manager's current playlist. NOT_LOADED falls back to expanding from the resource arrays.
     * ERROR stops the refresh spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when a service exists and either holds no playlist or holds one that
                // isSamePlaylist the current playlist. It is false when there is no service, or when the
                // service plays another playlist. It is evaluated before playlist is replaced, so
                // the comparison is against the old playlist.
                boolean needToSetAudioServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist is replaced. getRepeatMode and getShuffleMode
                // fall back to the playlist's own modes when preferences are unavailable, so
                // reading first keeps the old playlist's modes, and the loaded playlist's stored
                // modes are overwritten.
                Playlist.RepeatMode repeatMode = Audio596938.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio596938.this.getShuffleMode();
                // The manager hands its result through a static holder rather than the intent.
                // When the holder is null the whole branch is skipped and the list, indicators and
                // service stay as they were.
                Playlist newPlaylist = Audio596938_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Keep repeat and shuffle modes from existing playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this point the field and the argument are the same object, so the
                    // isSameAs check inside compares the service's playlist with the new
                    // one.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED path saves from here. expandPlaylist instead passes
                    // SAVE_AFTER_EXPANDING as true with its request.
                    savePlaylist();

                    // A service that is playing a different playlist keeps it. Only an empty
                    // service, or one already playing this playlist, gets the new instance and a
                    // startPosition of 0.
                    if (needToSetAudioServicePlaylist &&  audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // When the service is paused on this playlist, the time display starts
                    // blinking again, the same as the Paused case in AudioServiceReceiver, because
                    // replacing the playlist does not produce a state broadcast.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist from the track resource arrays, and the
                // refresh spinner runs until EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed against the playlist as it stands before this broadcast, for the same
                // reason as in the LOADED branch.
                boolean needToSetAudioServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio596938.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio596938.this.getShuffleMode();
                Playlist newPlaylist = Audio596938_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Keep repeat and shuffle modes from existing playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needToSetAudioServicePlaylist &&  audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist ends on every EXPANDED broadcast.
                stopRefreshAnimation();
            } else if ("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.lorroVio.Audio596938.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold the exact name of a PlaylistStatus constant.
                // Enum.valueOf throws IllegalArgumentException for any other non-null string.
                String status = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds a playlist that isSamePlaylist this
     * one. The return at the top makes this receiver ignore broadcasts about any other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.lorroVio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorroVio.extra.STATE");
                // The STATE extra has to carry a State constant name. Enum.valueOf throws for null
                // or for an unknown name.
                AudioService.State currentState = AudioService.State.valueOf(state);
                switch (currentState) {
                    case Stopped:
                        // In case it was deleted in onStop(), find the new one again.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it isn't already the no-track
                        // placeholder, so a stopped player that never had a track keeps showing
                        // that placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's play or pause look follows the
                // service. recyclerView is used without a null check here, relying on onCreate
                // having found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lorroVio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updatePlaybackUi sets from getDuration, and it is formatted by
                    // TimeFormatter. A missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.lorroVio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorroVio.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. Example: service Stopped and
                // statusText "Song A" gives "" so the old title clears, while statusText equal to
                // the placeholder lets the new text through.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorroVio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorroVio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title in the control bar. A broadcast
                // without the extra changes nothing.
                String error = intent.getStringExtra("com.lorroVio.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }

        }
    }

    /**
     * Obtained in onCreate. All three receivers are registered with it, which keeps these
     * broadcasts inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy. Unbinding in
     * onStop and onServiceDisconnected leave the reference in place, so each user of it
     * null-checks the field instead of relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The playlist shown in the list. onCreate, the manager receiver and onServiceConnected can
     * replace it, and the adapter and the service may hold the same instance.
     */
    private Playlist playlist;
    private AudioCacheController cacheWatcher;
    /**
     * Runs off the UI thread and reconciles each playlist item's cache entry with what the player
     * is doing: it pins or unpins downloads, retries stale queued items and moves PLAYING or
     * STREAMING marks to the right track. doInBackground returns a Boolean that tells whether any
     * entry changed, and onPostExecute uses it to decide whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every field the task reads goes through this activity reference, so it has to be set
         * before execute is called.
         */
        Audio596938 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Read once from the activity at the start. The loops below read activity.playlist
            // again directly.
            Playlist currentPlaylist = activity.playlist;
            boolean changes = false;

            // Without a playlist or a bound cache service the task returns false and the list is
            // not redrawn.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // The SyncTask gets called for each CacheItem instance, it is important
                // that they all used the same stored preference values.

                final boolean keepCached = NetworkUtil.isOnline();
                final boolean correctStaleQueuedItems = NetworkUtil.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Switch the CacheItem status from PLAYING to STOPPED
                    // on anything but the currently playing file.

                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is AudioItem.empty().
                    // Every later use of currentItem is also gated on playingPlaylist, so no item
                    // of this list counts as current in that case.
                    final AudioItem nowPlaying =
                            playingPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    // The size is taken once before the loop. isCancelled in the loop condition
                    // lets cancel(true) from onStop stop the work between items.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        final String uri = audioItem.url;
                        final boolean currentItem = audioItem.matches(nowPlaying);

                        // Entries the cache service does not track keep no cache status here. They
                        // can still be marked as the current item further down.
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Rule for each tracked item: pinned stays pinned only when online and
                            // its file exists. Unpinned DOWNLOADED gets pinned under the same
                            // condition, and otherwise its status becomes NONE. Example: offline
                            // with a pinned file means unpin and changes is true.
                            if (cacheItem.pinned) {
                                // Unpin, unless in wifi mode and file exists
                                if (!(keepCached && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changes = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                // Set for every unpinned DOWNLOADED entry, including one that only
                                // gained a pin.
                                changes = true;
                            }

                            final CacheItem.Status status = cacheItem.status;
                            // Only cacheable items that are not live streams are requested again,
                            // and only when auto download is enabled.
                            if (correctStaleQueuedItems && status == CacheItem.Status.QUEUED) {
                                // A file set to QUEUED may not have been downloaded
                                // because the network connection was lost.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.requestDownload(audioItem.url);
                            } else if ((status == CacheItem.Status.PLAYING
                                    || status == CacheItem.Status.STREAMING)
                                    && (!playingPlaylist || !currentItem)) {
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current track of this playlist is reset to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changes = true;
                            }
                        }

                        // The current track's status copies the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the continue
                        // leaves the entry as it is and does not set changes.
                        if (playingPlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            }
                            changes = true;
                        }
                    } // for
                } else {
                    // The Media Player has either been stopped, or was never started at all.

                    int size = activity.playlist.size();

                    // With no service only pin and download status is reconciled. PLAYING and
                    // STREAMING marks are left alone in this branch.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        final String uri = audioItem.url;
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Unlike the branch above, a pinned entry that is kept, or an entry
                            // not DOWNLOADED, continues without setting changes. Every other
                            // tracked entry does set it.
                            if (cacheItem.pinned) {
                                // Unpin, unless in wifi mode and file exists
                                if (keepCached && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changes = true;
                        }
                    } // for
                }
            }

            return changes;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only if the task
            // was not cancelled, something changed and the RecyclerView exists.
            boolean haveChanges = ((Boolean) result).booleanValue();

            if (!isCancelled() && haveChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Held so onStop can cancel the running sync and drop the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means not yet read. onCreate fills it from AppInfo once, and the share fallbacks use it
     * for the app name.
     */
    int themeIndex = -1;

    /**
     * Binding callbacks for AudioService. On connect the service's playlist and this activity's
     * playlist are reconciled, and any pending auto-play request is run once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef can yield null. Every use below checks audioService, so a
            // null leaves the control bar showing no track.
            LocalBinder localBinder = (LocalBinder) service;
            audioService = (AudioService) localBinder.serviceRef.get();
            // bindingInProgress is not cleared here. It stays true until onStop, so together with
            // serviceBound it keeps onStart from binding a second time.
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Three cases: a service with no playlist or an empty one gets ours. A service holding
            // the same playlist lends us its instance, which brings its current track and state
            // with it. A service playing a different playlist keeps it, and ours stays separate.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // If there is no existing playlist in audio service, install current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // If the playlists are the same, use the one held by the service.
                    playlist = currentPlaylist;
                    // The adapter gets the service's instance too, so its rows and the activity's
                    // field point at the same object.
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((AudioListAdapter)adapter).setPlaylist(currentPlaylist);
                }

                // A track requested through the AutoPlayTrack extra is played once and then
                // cleared, so a later rebind does not restart it. As in refreshPlaylistView, it
                // never interrupts this playlist while it is playing or paused.
                if (autoPlayTrack >= 0) {
                    // Example: the service is paused on this same playlist, so nothing is played,
                    // yet autoPlayTrack is still reset to -1, so the request is gone.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    // A pending play-first request starts track 0 whatever the service is doing,
                    // unlike the auto-play check above.
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service, which only now exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference, which later null
            // checks do not catch.
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    private boolean playFirstPending;

    /**
     * Binding callbacks for AudioCacheService. On connect the shared cache file is selected first,
     * and then the activity-specific file is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder localBinder = (LocalBinder) service;
            // The service reference is used right after this line without a null check, so the
            // binder must carry a live AudioCacheService.
            audioCacheService = (AudioCacheService) localBinder.serviceRef.get();

            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio596938_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheWatcher is cleared together with the bound flag. audioCacheService keeps its
            // reference, as audioService does.
            cacheWatcher = null;
        }
    };

    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * Whether the track arrays describe a playlist that the manager has to expand. onStop saves
     * and onRestart reloads only when this is true, and it is saved in the instance state.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each run flips the current-time view between visible and invisible. blinkVisible starts
     * false, so the first run hides the time. It is started when playback pauses and stopped by
     * stopBlinking.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;


    /**
     * Set in onCreateOptionsMenu when the refresh action is kept. null means the menu doesn't
     * exist yet or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks for the refresh spinner once the menu item exists. startRefreshAnimation sets it when
     * no item is there yet, and onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh action. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The context menu group and track position of a ringtone request waiting on a permission
     * dialog or the settings screen. -1 in either means nothing is pending, and both are reset
     * together after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Restored from and saved to the instance state. A live stream whose URL equals this value
     * skips the track lookup in onPrepareDialog.
     */
    volatile String badStatusPageUrl;

    /**
     * Replaced by applyToolbarColors. activeColor tints the transport controls and enabled
     * indicators, and inactiveColor tints shuffle or repeat when they are off.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;


    /**
     * Text and scroll offset for the track-info dialog (id 2). loadTrackInfo fills them,
     * onPrepareDialog shows them, and they survive recreation through onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    MetadataTask trackInfoTask;
    /**
     * The track whose info is being fetched. Set before showDialog(3), read when that dialog is
     * prepared, and saved as a Parcelable so a recreated activity can fetch again.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 for none. It is consumed once by
     * refreshPlaylistView or onServiceConnected, whichever first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread, where
     * dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no-track string, and it is saved in the instance state.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PodcastMode playerType = PodcastMode.STREAM;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;


    /**
     * Order matters: the control bar stub is inflated before its buttons are looked up, the list
     * is set up before any playlist is shown, and saved state is restored before deciding how to
     * get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596938_activity_title);

        // View.NO_ID as the inflated id keeps whatever id the inflated layout's root declares
        // instead of giving it a new one. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }

        // The buttons are also looked up lazily in updatePlayPauseButtons, so they are cached here
        // only if still null.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The rest of the class calls recyclerView without null checks, so the layout has to
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) themeIndex = AppInfo.getThemeIndex(this);

        // The local copy is also true when a lookup was still pending, since a restored
        // pendingTrackItem means the info dialog is coming back. The field keeps only the saved
        // flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            badStatusPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the control bar is right before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // savedInstanceState != null
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every onCreate, including after recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstPending = false;

        // When the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built here from the resource arrays and shown at once. When the manager is
        // busy, its result arrives later through PlaylistManagerReceiver, which onStart registers.
        if (!Audio596938_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596938_track_types, R.array.Audio596938_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with track info showing or being fetched on either flag, maxAge is 0L.
                // Otherwise it is DEFAULT_PLAYLIST_MAX_AGE, one day in milliseconds.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DEFAULT_PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageDirectory = "Audio596938/playlist_2";
                Playlist.PlaylistExpander expanded = expander.addTracks(this, R.array.Audio596938_track_files,
                        R.array.Audio596938_track_titles, R.array.Audio596938_track_descriptions,
                        R.array.Audio596938_track_types);
                // Storage directory, forced source and activity name match what expandPlaylist
                // sets, and the modes come from the saved preferences.
                expanded.forcedSource = Playlist.Source.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode(); // from saved shared prefs
                expanded.repeatMode = getRepeatMode(); // from saved shared prefs
                expanded.activityName = this.getClass().getName();
                playlist = expanded.build();

                refreshPlaylistView();
            }
        } else {
            // If this is the first time starting the activity (ie no SavedInstanceState), check
            // whether the playlist can be expanded.
            if (savedInstanceState == null) {
                // After a recreation the saved values for both flags are kept. They are recomputed
                // only on a first start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596938_track_types, R.array.Audio596938_track_files);
                needRefreshAction = playlistExpandable; // only show action if it is expandable
            }
            // A still-running expansion gets its spinner back. If the menu isn't built yet,
            // startRefreshAnimation only sets startProgressWhenReady.
            if (Audio596938_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAds.show(this, findViewById(R.id.contentAdLayout));

        // The display is taken from the WINDOW_SERVICE manager, and its rotation is kept only when
        // a display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the toolbar theme's colours, because no swatch has
        // arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * -1 for swatchTextColor means take activeColor from the primary colour of the toolbar theme,
     * and any other value is used as is. inactiveColor starts as activeColor and is then read from
     * the same theme, with activeColor as the fallback. Play, pause, previous, next, title and
     * times get activeColor, while shuffle and repeat start with inactiveColor until their update
     * methods set the colour for the current mode.
     */
    private void applyToolbarColors(@ColorInt int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchTextColor;
        }
        // If the theme attribute resolves to 0, both colours stay equal, so enabled and disabled
        // indicators look alike.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getColorOr(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }

    /**
     * A background of -1 leaves the control bar's background alone. The text colour is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int backgroundColorInt, @ColorInt int textColor) {
        if (backgroundColorInt != -1) {
            toolbarColor = backgroundColorInt;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override public void onStart() {
        super.onStart();
        // Read on every start so preference changes made elsewhere take effect when the activity
        // returns.
        playerType = PodcastPreferences.getPodcastMode(this);

        // Binding happens once per started period. onStop clears both flags after unbinding, so
        // the next onStart binds again.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.lorroVio.audio.action.START", null, Audio596938.this, AudioService.class);
            // The bind intent carries player type 0, as does the shuffle-independent play intent
            // in onClick.
            intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it. So each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorroVio.broadcast.STATE_CHANGED");
            filter.addAction("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorroVio.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorroVio.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorroVio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorroVio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorroVio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorroVio.Audio596938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorroVio.Audio596938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Drawn before the service connects, so with no service the bar shows the no-track state
        // until onServiceConnected draws it again.
        updatePlaybackUi();
    }

    /**
     * While stopped the receivers were unregistered, so a manager result may have been missed. The
     * saved status decides: EXPANDED expands again, SAVED loads with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = Audio596938_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are written on each pause, so refreshPlaylistView
        // can scroll back later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.show(this, findViewById(R.id.contentAdLayout));
    }

    @Override public void onStop() {
        super.onStop();

        // Skipped while the manager is loading or expanding, so the activity doesn't hand its
        // playlist to the manager in the middle of that work.
        if (playlistExpandable && !Audio596938_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes the task's loop stop at the next item, and onPostExecute then skips
        // the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so onStart binds again. audioService itself is not cleared
        // here.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // With the receivers gone, broadcasts sent while stopped are lost. onRestart and the next
        // bind redraw from the service's current state.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and the Stopped broadcast look them up
        // again. progressUpdater also stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A metadata lookup still running is cancelled so it can't call back into a destroyed
     * activity.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Cleared before super.onDestroy. This is the only place the service reference is dropped.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change, and onPause clears
     * the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The track under lookup is saved only while a lookup is pending, so onCreate can tell a
        // pending lookup from an idle one.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", badStatusPageUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ===========================================================
    // Playlist Management
    // ===========================================================

    private static final long DEFAULT_PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it,
     * and starts the refresh spinner. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorroVio.Audio596938.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596938_PlaylistManager.class);

        // Prepare the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Storage directory, source, modes and activity name match the playlist that onCreate
        // builds, and addTracks is not called here.
        expander.storageDirectory = "Audio596938/playlist_2";
        expander.forcedSource = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityName = getClass().getName();
        // The manager's static holder gets this playlist before the service starts, and the
        // EXPANDED branch reads the holder back through getCurrentPlaylist.
        Audio596938_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids, not the arrays themselves, go in the intent, together with the file the
        // playlist is saved to.
        intent.putExtra("com.lorroVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596938_track_files);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596938_track_titles);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596938_track_descriptions);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596938_track_types);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596938_playlist.json");
        intent.putExtra("com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio596938_playlist.json with the given max age in milliseconds.
     * PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorroVio.Audio596938.PlaylistManager.action.LOAD", null, this,
                Audio596938_PlaylistManager.class);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596938_playlist.json");
        intent.putExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Writes the current playlist through the manager to the same JSON file that loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        // Save playlist in persistent storage.
        Intent intent = new Intent("com.lorroVio.Audio596938.PlaylistManager.action.SAVE", null, this,
                Audio596938_PlaylistManager.class);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596938_playlist.json");

        // The holder is set before startService, so the manager's SAVE request and this activity
        // refer to the same playlist object.
        Audio596938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the current track and player state over to the new playlist, then hands it to the service.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // Playlist.checkState is a static call made before any comparison.
                Playlist.checkState();
                // When the service already holds the activity's own playlist instance, the track
                // lookup is skipped and only the state is copied. From PlaylistManagerReceiver the
                // field and the argument are already the same object.
                if (!playingPlaylist.isSameAs(playlist)) {
                    // A service playing some other playlist is left untouched, and the method
                    // returns without installing the new one.
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept only if it still names the item
                    // the service is playing. Otherwise the item is searched for in the new
                    // playlist, first as an item and then by URL.
                    int trackIndex = playingPlaylist.getCurrentTrack();
                    if (trackIndex == -1
                            || !AudioItem.same(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUrl(nowPlaying.url);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Example: the service plays the track at index 3 and the new playlist has it
                    // at index 5, so the new playlist's current track becomes 5. If neither search
                    // finds it, the index is -1 and the new playlist's current track is left
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentTrack(trackIndex);
                    }
                }
                // The new playlist takes the service's player state so its rows show the same
                // playing or paused status.
                newPlaylist.state = audioService.getState();
            }
            // startPosition is reset to 0 whenever the service receives a playlist here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows playlist in the list, creating the adapter on the first call and swapping the playlist
     * later. It then scrolls back to the saved position and, if the service is bound, runs a
     * pending auto-play or play-first request once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as click and context-menu listener. Later
        // calls only swap the playlist, so the list keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio596938);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((AudioListAdapter)adapter).setPlaylist(playlist);
        }
        // Scrolls to the index saved by saveListPosition, or to 0 if none was saved.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: play only when the service is stopped, or paused on
            // another playlist. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isSameAudioplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameAudioplaylist )) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                // The play-first request follows the same stopped-or-paused-elsewhere rule here,
                // and is cleared even when nothing is played.
                boolean isSameAudioplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameAudioplaylist )) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    // ===========================================================
    // Adapter Events
    // ===========================================================

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
    }

    /**
     * Moves the playlist's cursor to position, then hands the playlist to the service and sends
     * its play action with that index. The item is looked up through the adapter, so a missing
     * adapter or item, or no service, leaves only the cursor moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentTrack(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            // The service always gets this playlist before playing, which replaces whatever
            // playlist it held.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            // The play action name comes from the service, and the intent targets the service's
            // own class.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio596938.this, audioService.getClass());
            intent.putExtra("com.lorroVio.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // draws the UI. When bound, the UI is drawn at once.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // ===========================================================
    // Shuffle and Repeat
    // ===========================================================

    private SharedPreferences getActivityPreferences() {
        // The mode store is shared under one fixed preference name, separate from the per-activity
        // store that saveListPosition uses. Repeat mode goes under REPEAT_MODE and shuffle mode
        // under PLAYLIST_MODE.
        return getSharedPreferences("com.lorroVio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences, in
     * that order, and shows msg as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * A missing key defaults to OFF. A stored string that is not a RepeatMode name makes valueOf
     * throw. null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sp = getActivityPreferences();
        return sp != null
                ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Because loadRepeatMode defaults to OFF, this fallback chain runs only when preferences
        // are unavailable, and saved preferences always win over the playlist and service.
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, updates the
     * indicator, stores the mode and shows msg as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the activity's playlist. Turning it off only changes the
            // mode, and no reordering is done here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is handled separately, since it may or may not be the same
        // instance as playlist.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's playlist already has the order just produced, it is left alone.
                // Otherwise it gets its own shuffle.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
                    currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key that loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * A missing key defaults to SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sp = getActivityPreferences();
        return sp != null
                ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * As with getRepeatMode, saved preferences take precedence, and the playlist and service are
     * consulted only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // ===========================================================
    // Playlist View
    // ===========================================================

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, which an empty list or a row
            // taller than the view gives, is stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;

            // getPreferences is private to this activity class, unlike the shared mode store from
            // getActivityPreferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // playlist.state must be non-null here, since name() is called on it
                        // directly.
                        prefsEditor.putString("playerState", playlist.state.name());
                        // The player state and current track are written next to the list index.
                        // restoreListPosition reads back only listIndex.
                        prefsEditor.putInt("currentTrack", playlist.getCurrentTrack());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved index is 0 when nothing was saved. scrollToPosition takes it without
            // checking it against the list size.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    // ===========================================================
    // Options Menu
    // ===========================================================

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share action is forced always into the toolbar with its own
        // icon. Otherwise it is removed.
        if (shareActionEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a spinner was asked for
        // before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call takes the inflater and menu as built here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                MenuItem mi = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                MenuItem mi = null;
                // Unknown repeat modes check the off item, matching the default of
                // updateRepeatIndicator.
                switch (getRepeatMode()) {
                    case OFF:
                        mi = sm.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        mi = sm.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        mi = sm.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        mi = sm.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first, so the view scrolls back once refreshPlaylistView
            // shows the expanded playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // Only a toast is shown for this item, whatever track is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items are applied and reported handled only when a playlist exists. Otherwise
            // they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected is also called
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The stop item is reported handled even when there is no service to stop.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio596938.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String intro = "";
                // Prefer the track playing in the audio service, otherwise the current playlist item.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // The now-playing text is used only when it is real text, not the no-track
                    // placeholder.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        intro = getString(R.string.listening_to, trackTitle);
                    }
                    // Example: title "Song A" and an item that shares its URL gives the
                    // listening_to text for "Song A", then a space, then the URL.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (intro.length() > 0) intro += " ";
                        intro += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentTrack() != -1) {
                    // With no loaded track, the share text is built from the playlist's current
                    // item.
                    intro = buildShareText(playlist.getCurrentItem());
                }

                // An empty result falls back to a listening_to line naming the app, for which
                // themeIndex selects the name.
                if (intro.length() == 0) {
                    intro = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                // A plain text ACTION_SEND lets the user pick any app that accepts text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intro);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        // Items not handled above, and shuffle items, go to the base activity.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    // ===========================================================
    // Context Menu (Option Click)
    // ===========================================================

    private boolean isPlayingPlaylist() {
        // True only when the service and the playlist exist and the service holds a playlist that
        // isSamePlaylist this one; it need not be the same instance.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group picks the action, which is how
        // onContextItemSelected knows both. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A null item still gets the
                // other entries under a generic header.
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled) {
                // The ringtone entry also needs telephony. Notification and alarm sounds only need
                // their flags.
                if (hasTelephony())
                    menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. View.NO_ID, which is
        // -1, is passed on to super.
        int itemId = item.getItemId();
        if (itemId != View.NO_ID) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // The group id selects the action. Cache and playback groups are dispatched here
                // as well as the five groups this activity adds.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // Dialog 3 is the progress dialog. Preparing it in onPrepareDialog
                            // starts the metadata lookup for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes two steps: WRITE_SETTINGS through the system
                        // settings screen, then storage permission in
                        // checkPermissionAndSetRingtone. Without the first, the settings screen is
                        // offered and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(GROUP_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, itemId);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(GROUP_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(GROUP_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_ALARM, itemId);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String intro = buildShareText(audioItem);
                                // buildShareText wraps its text in listening_to, and the app-name
                                // line is used only when that result is empty.
                                if (intro.length() == 0)
                                    intro = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, intro);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case GROUP_CACHE_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable items that are not live streams can be downloaded and
                        // played from cache.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The play intent and the load intent each get their own request code
                            // from RequestCodes.next. PendingIntents that differ only in extras
                            // would otherwise match and be merged.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.lorroVio.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.lorroVio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.lorroVio.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.lorroVio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio596938_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorroVio.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio596938_PlaylistManager.createLoadIntent(this,
                                    "Audio596938_playlist.json");
                            // The service receives a PendingIntent that reloads the saved playlist
                            // file through the manager, along with the playlist id and action
                            // prefix.
                            playIntent.putExtra("com.lorroVio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // A bound cache service downloads directly and fires pendingPlay
                                // itself. Otherwise the cache service is started with DOWNLOAD,
                                // the URL, AUTOPLAY true and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pendingPlay);
                                } else {
                                    Intent intent = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.lorroVio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorroVio.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same cacheable and non-live check as cache play, but only the download is
                // requested, with AUTOPLAY false on the fallback intent.
                case GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lorroVio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. There is no intent fallback for it.
                case GROUP_CACHE_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Deleting goes through the bound service, or through a DELETE intent with the
                // item URL when the service is not bound.
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.lorroVio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Play and resume both restart the track through playTrackAt, which sends the play
                // action with this index.
                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrackAt(itemId);
                    break;
                case GROUP_PAUSE:
                    // Must be playing current audio playlist, and selected position must be the same as current.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        // startPosition and continue-playback are reset before the pause action is
                        // sent.
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio596938.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:
                    // Must be playing current audio playlist, and selected position must be the same as current.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio596938.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the service's current track, playback seeks to 0 and any cached position is
                // reset. For another track only the cached position is reset, which needs a bound
                // cache service. The list is redrawn only if one of these ran.
                case GROUP_START_AT0: {
                    if (audioService == null || playlist == null) break;

                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item handled, even when its conditions kept it
            // from doing anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // ===========================================================
    // API23 Permission Checker
    // ===========================================================

    private void checkPermissionAndSetRingtone(int groupId, int itemId) {
        // Note: The user must allow WRITE_SETTINGS permission before coming here.

        pendingRequestCode = groupId;
        // The group id doubles as the permission request code, so onRequestPermissionsResult can
        // pick the sound type from it, while pendingRequestArg carries the track position.
        pendingRequestArg = itemId;
        // Storage permission is checked even after WRITE_SETTINGS was granted. The sound is set
        // only once both are held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale should be shown, the user confirms first, and the
            // request uses pendingRequestCode as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio596938.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or any other button clears the pending request, so
                                    // a later permission result finds nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }


                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        } );
            } else {
                // Without a rationale the request goes straight out, using the group id as request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Permission has already been granted.
            switch (groupId) {
                // Groups other than ringtone, notification and alarm do nothing here, but still
                // clear the pending request below.
                case GROUP_RINGTONE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the context menu group, so the sound type follows from it, and
        // pendingRequestArg supplies the track position.
        switch (requestCode) {
            case GROUP_RINGTONE:
                // grantResults can be empty when the request was interrupted, so its length is
                // checked before reading the first result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including ones handed to super.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the pending group and position, then asks the user to open the system screen where
     * this app can be granted WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int groupId, final int itemId) {
        pendingRequestCode = groupId;
        pendingRequestArg = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI scheme opens the settings page for this app's
                                // package.
                                intent.setData(Uri.parse("package:com.lorroVio"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // ringtone flow.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }


                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                } );
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    // ===========================================================
    // Get Track Info
    // ===========================================================

    void loadTrackInfo(final AudioItem trackItem, final Track track) {
        // The lookup is over, so its task and item are dropped before the result is shown.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, because removeDialog and
            // showDialog must run on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Identity with the shared Track.empty() instance, like a null track, means no
                    // stream data: the title is the item title alone and the stream section is
                    // emptied.
                    if (track == null || track == Track.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = track.getSongTitle();
                        // Example: item "Radio X" with song title "Song B" gives "Radio X", two
                        // line separators, then "Song B". An empty song title leaves just "Radio
                        // X".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = trackItem.title
                                    + lineSeparator
                                    + lineSeparator
                                    + songTitle;
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Builds the stream status block: online or offline from streamStatus,
                        // then current, peak and max listeners and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(track.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        track.currentListeners, track.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, track.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners, track.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    // These are always emptied here, so onPrepareDialog hides the artist, album
                    // and year sections for every lookup shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // New info opens scrolled to the top, and the flag lets onSaveInstanceState
                    // and onPrepareDialog treat the dialog as open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog is removed first, then the info dialog is shown and
                    // filled by onPrepareDialog.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Consulted only for live streams in onPrepareDialog, to decide whether to query the stream
     * URL.
     */
    private boolean isNewUrl(String url) {
        // null is never new; otherwise a URL is new when it differs from badStatusPageUrl.
        return url != null && !url.equals(badStatusPageUrl);
    }

    /**
     * The lookup has answered: its task and item are forgotten, as loadTrackInfo does.
     */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track-info dialog about to show holds new content, so it opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The next showDialog(2) builds the track-info dialog afresh.
     */
    void resetTrackInfoDialog() {
        // removeDialog drops the managed instance, so onCreateDialog inflates a new trackInfoView
        // on the next show.
        removeDialog(2);
    }

    // ===========================================================
    // Dialogs
    // ===========================================================

    private View trackInfoView;

    /**
     * Builds the two managed dialogs: 2 is the track-info view with an OK button, and 3 is an
     * indeterminate progress dialog shown while metadata loads. Other ids go to the base activity.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(final DialogInterface dialog, int button) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup task and forgets the pending
                // item, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only while it is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the no-title string instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View ruler = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each hide their heading, line
                // and text together when empty. Example: loadTrackInfo sets the artist to "", so
                // all three artist views are GONE.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (ruler != null) ruler.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (ruler != null) ruler.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                ruler = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (ruler != null) ruler.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (ruler != null) ruler.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                ruler = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (ruler != null) ruler.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (ruler != null) ruler.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (ruler != null) ruler.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (ruler != null) ruler.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                ruler = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (ruler != null) ruler.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (ruler != null) ruler.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only in the description branch,
                        // posted so it runs after this method returns and the content is in place.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 starts a new lookup for pendingTrackItem, so each
                // showDialog(3) starts its own task.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Non-live items are read for embedded metadata, from an asset file descriptor
                    // or from the URL. Live streams are queried for stream status.
                    if (!item.type.isLiveStream()) {
                        TrackInfoCallback callback = new Audio596938_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.url;
                                // Example: asset folder "music" and item URL "a.mp3" open
                                // "music/a.mp3". A null or empty folder opens the URL as it is.
                                String folder = playlist != null ? playlist.assetFolder : Playlist.ASSET_FOLDER;
                                if (!(folder == null || "".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset can't be opened, the progress dialog is removed and
                                // the info dialog is shown with the item's own title and
                                // description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                            loadTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
                    } else {
                        // A live stream is queried only when its URL differs from badStatusPageUrl;
                        // otherwise the dialog opens with an empty track.
                        if (isNewUrl(item.url)) {
                            // The lookup callback gets this activity and the item, and the task
                            // runs on the stream URL.
                            TrackLoader task = new TrackLoader(new Audio596938_TrackLookupCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            // A URL equal to badStatusPageUrl goes straight to the info dialog
                            // with an empty track and no network request.
                            loadTrackInfo(item, Track.empty());
                        }
                    }
                } else {
                    // With no pending item the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen from requestWriteSettingsPermission is handled here. Every
        // result still reaches super.
        if (requestCode == 50) { // WRITE_SETTINGS permission
            if (canWriteSettings()) {
                // If the permission is now held, the pending request continues with the storage
                // check. If not, it is dropped.
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestArg);
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ===========================================================
    // Setting Ringtone, Notification, and Alarm Sounds
    // ===========================================================

    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and telephony for the ringtone type. The first that fails shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, its asset folder and the sound type, and reports
     * back to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The folder lets the service find asset-based items.
            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These values are both the context-menu group ids and, for ringtone, notification and alarm,
     * the permission request codes, so they must stay distinct from each other.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START_AT0 = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types get a name. Any other value throws
        // IllegalArgumentException.
        String typeName; // No need to init, this function is never called with an invalid type.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:		 typeName = getString(R.string.ringtone);  break;
            case RingtoneManager.TYPE_NOTIFICATION:  typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:         typeName = getString(R.string.alarm_sound); break;
            default:	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Setting a sound needs external storage in the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ===========================================================
    // Utilities
    // ===========================================================

    private boolean cacheFileExists(String fileName) {
        // False without a cache service or with a null or empty name. Otherwise the cache service
        // resolves the name to a path, which is checked on disk.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Builds "title (album, artist, year)" with only the parts that are present, adds the URL when
     * the item allows it, and wraps the result in the listening_to string. Example: title "Song",
     * album "A", no artist, year "1999" gives "Song (A, 1999)".
     */
    private String buildShareText(AudioItem audioItem) {
        String intro = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With only a title the parentheses are left out entirely.
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", ";
                            info += artist;
                        }
                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }

                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.url;
                }

                intro = title;
            } else {
                // The track title is missing
                String trackUrl = audioItem.url;
                // Without a title the URL stands alone, and with neither, the empty string is
                // wrapped.
                if (trackUrl != null && trackUrl.length() > 0)
                    intro = audioItem.url;
            }
        }
        return getString(R.string.listening_to, intro);
    }

    // ===========================================================
    // Playback Buttons
    // ===========================================================

    @Override
    public void onClick(View button) {
        // Dispatch is by view id, so the same handler serves every transport button and indicator.
        if (button == null) return;
        int id = button.getId();
        // Play first gives the service this playlist, then sends the playlist's current track
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio596938.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentTrack() : 0;
                intent.putExtra("com.lorroVio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio596938.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio596938.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio596938.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio596938.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap on the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // ===========================================================
    // Progress Indicator
    // ===========================================================

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu built later does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is enabled
     * only while the service plays this playlist, and otherwise the bar is reset to the no-track
     * state.
     */
    private void updatePlaybackUi() {
        // Looked up on each call because onStop nulls the cached field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when there is no cached view or no real title yet, so
                // an error or custom text already shown is kept.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                // -1 from getCurrentPosition or getDuration means unknown and is shown as 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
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

                // While playing, progressUpdater is scheduled one second later, and it keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed on each call. Only user drags seek, and only while this
            // playlist is the one playing, though the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar)  { }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With no service, or with the service on another playlist, everything is reset,
            // blinking stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    /**
     * Polls the service once per second while it plays and moves the seek bar and current time. It
     * stops when the service isn't playing or when the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // ProgressBar clamps the -1 to its minimum, so the bar shows the start.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Rescheduled only while playing, so pausing or stopping ends the polling after
                // one more tick.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist. Otherwise play shows,
        // so exactly one of the two is visible.
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        // SHUFFLE keeps the current drawable and only recolours it. SEQUENTIAL and unknown modes
        // reset the icon and use inactiveColor.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat
                // icon and differs from OFF only by colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so each message replaces the text on the same Toast
            // object.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The view is looked up lazily, and the text is dropped when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so statusText is correct even when the
        // title view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void stopBlinking() {
        // Does nothing until setCurrentTimeText has found currentTimeView, and then stops the
        // blinker and makes the time visible again.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


}
