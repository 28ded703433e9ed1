/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar, and drives playback by
 * sending action intents to a bound AudioService. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio596879_PlaylistManager. The manager replies with local broadcasts, and the player reports
 * its state the same way through AudioServiceReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both. A track's context menu offers metadata dialogs, ringtone,
 * notification and alarm sounds after permission steps, sharing, and cache actions. Shuffle and
 * repeat modes persist in shared preferences.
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
 * Implements View.OnClickListener for the transport buttons and the two AudioListAdapter listener
 * interfaces. Row taps therefore arrive at onTrackSelected and row long-presses at
 * onCreateTrackContextMenu.
 */
public class Audio596879 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio596879_activity_title); }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override protected boolean isDetailActivity() { return false; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }


    @Override protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Holds the last swatch color from onToolbarSwatchReady; it is only applied as the music
     * controls background.
     */
    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A darkVibrantRGB of -1 leaves the controls background untouched. applyColors runs in both
     * cases, so a titleColor of -1 falls back to colors derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantRGB, int titleColor) {
        if(darkVibrantRGB != -1) {
            toolbarColor = darkVibrantRGB;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleColor);
    }

    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. It is saved in the
     * instance state. updateSeekBar and the receivers compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set only in playerConnection.onServiceConnected and cleared only in onDestroy, so after
     * onStop it can still hold the last service; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set only in cacheConnection.onServiceConnected. While it is null, CacheSyncTask returns
     * without work, and the context menu cache actions fall back to startService intents aimed at
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each of the three receivers is created and registered in onStart and is unregistered and
     * nulled in onStop; a non-null field means its receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop, so a task does not run on past the activity's visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once, onPrepareDialog fills
     * it on every showDialog, and removeDialog forces a rebuild.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_METADATA = 3;

    /**
     * A live stream whose URL equals this value skips the metadata request (see isTrackChanged).
     * It is volatile, so a write made on another thread is seen by the main thread; it is saved
     * and restored with the instance state.
     */
    volatile String badStatusPageUrl;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it. It is saved with the instance state, it lets onPrepareDialog fill the dialog, and in
     * onCreate it widens the accepted age of a saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold the text of the dialog's sections; a null or empty string hides
     * that section together with its heading and rule.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state and
     * applied by a posted scrollTo in onPrepareDialog; 0 opens the dialog at the top.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. It is set before showDialog(DIALOG_GETTING_METADATA),
     * saved as a Parcelable, and cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;

    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. The playlist
     * then arrives asynchronously from Audio596879_PlaylistManager, onRestart may reload it, and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only while the refresh item is kept in the options menu; showRefreshAction and
     * hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true for expandable playlists and
     * is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so that
     * onCreateOptionsMenu can show the spinner once the item exists.
     */
    private boolean progressWhenReady;
    /**
     * When true and the service is bound, track 0 is started. refreshTrackList does so only if the
     * service is stopped, or paused on another playlist; onServiceConnected does so in any state.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;

    /**
     * -1 means not yet read. onCreate loads the value from AppInfo, and it selects the app name
     * used in share messages.
     */
    int themeIndex = -1;
    private int lastRotation = -1;
    /**
     * A ringtone request waiting on a permission: pendingPermissionRequest holds a TYPE_ value and
     * pendingPermissionResult the track index. -1 means none, and each exit path of the permission
     * flow resets both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    /**
     * These values are context menu group ids and, through requestRingtonePermission, permission
     * request codes. They must stay equal to PERMISSION_REQUEST_CHANGE_* (1, 2, 3). They must also
     * differ from GROUP_ID_TRACK_INFO (6) and from the group ids 11 to 19 handled in
     * onContextItemSelected.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    /**
     * TYPE_SHARE is only a context menu group id and never reaches requestRingtonePermission.
     */
    private static final int TYPE_SHARE = 4;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    private AudioCacheController pendingCacheItem;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PodcastMode playerType = PodcastMode.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated messages replace the text of the same toast
     * instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * These request codes arrive in onRequestPermissionsResult. requestRingtonePermission passes
     * its TYPE_ value as the request code, which is why the two sets of values must match.
     */
    private static final int PERMISSION_REQUEST_CHANGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CHANGE_ALARM_SOUND = 3;

    /**
     * accentColor tints the play, pause, previous and next icons, the time and title texts, and
     * active mode indicators; normalColor tints inactive indicators. applyColors recomputes both.
     */
    private int accentColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;


    /**
     * onCreate first wires the controls and the list, then restores the saved state, then chooses
     * how the playlist arrives, and finally applies colors. The title and list views must exist
     * before the restored status text and the playlist are applied to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596879_activity_title);

        // The controls start as a ViewStub under the id music_controls. Inflating it with the
        // music_controls layout puts the buttons into the view tree before the lookups below.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout. The stub is replaced
            // once inflated, so later lookups of R.id.music_controls, such as the LinearLayout
            // lookup in onToolbarSwatchReady, find the inflated layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a new instance, so they are looked up here;
        // updatePlayButtons repeats the same lazy lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks throughout the class, so the layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // Becomes true when the restored state had the info dialog open or a metadata lookup in
        // progress.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;

            badStatusPageUrl = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            // A restored item also sets restoringTrackInfo, so the playlist load below accepts a
            // saved playlist of any age.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if(pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The restored title is shown again at once; the title view exists because the
            // controls were inflated above.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // onCreateOptionsMenu reads these flags to decide whether to keep the refresh item and
            // whether to show its spinner.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if(intent != null) {
            // Index of a track to start once both the playlist and the service are available; -1
            // means none. refreshTrackList or onServiceConnected uses it, whichever has both
            // first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // While the manager is already loading, no new request is sent. The result then arrives as
        // a PLAYLIST_LOADED broadcast, and playlist stays null until then.
        if(!Audio596879_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from its saved file. The reply is PLAYLIST_LOADED,
            // or PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596879_track_types, R.array.Audio596879_track_files);
            if(playlistExpandable) {
                refreshPending = true;
                // While a track info dialog is shown or restored, a max age of 0 accepts a saved
                // playlist of any age. Otherwise one up to a day old is accepted.
                long maxAge = 0;
                if(!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = ONE_DAY_MILLIS;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays. It uses the same storage directory as the template in expandPlaylist and
                // the persisted shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageDirectory = "Audio596879/playlist_0";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio596879_track_files,
                        R.array.Audio596879_track_titles,
                        R.array.Audio596879_track_descriptions,
                        R.array.Audio596879_track_types);
                tracksBuilder.forcedSource = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityName = getClass().getName();

                playlist = tracksBuilder.build();
                // Creates the adapter, and handles an AutoPlayTrack request if the service is
                // already bound.
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation they already came
            // from the bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596879_track_types, R.array.Audio596879_track_files);
                refreshPending = playlistExpandable;
            }
            // The spinner is shown now or, while the menu does not exist yet, deferred through
            // progressWhenReady.
            if(Audio596879_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAds.show(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColors derive the accent from the toolbar theme; onToolbarSwatchReady may
        // call it again with the swatch's title color.
        applyColors(-1);
        
    }
    /**
     * A textColor of -1 makes the accent the contrasting color of the toolbar theme's background;
     * any other value is used as the accent directly. normalColor then becomes the secondary color
     * for that background and accent, or the accent itself when there is no toolbar theme. SRC_IN
     * tinting recolors each icon's visible pixels and keeps its shape.
     */
    private void applyColors(int textColor) {
        if(textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar_theme. The accent then keeps
            // its previous value, which on the first call is the field initializer.
            if(toolbarTheme != 0) {
                int background = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                accentColor = ThemeUtils.getContrastingColor(background);
            }
        }
        else {
            accentColor = textColor;
        }
        // Without a toolbar theme both colors end up equal.
        normalColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            int background = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            normalColor = ThemeUtils.getSecondaryColor(background, accentColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }
    /**
     * Background pass that reconciles the cache record of each playlist track with the files on
     * disk and, when the player service is bound, with playback. doInBackground returns whether
     * any record was written, and onPostExecute then redraws the rows. activity must be assigned
     * before execute, and its fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground dereferences it.
         */
        Audio596879 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // File existence is only checked when isOnline is true; while offline,
                // isDownloaded stays false for every item in this pass.
                boolean isOnline = NetworkUtil.isOnline();
                boolean autoDownloadEnabled = NetworkUtil.isAutoDownloadEnabled();
                boolean currentIsPlaying;
                AudioItem playingItem;
                if(activity.audioService != null) {
                    // When the service holds another playlist, playingItem is AudioItem.empty(),
                    // and isCurrent compares each item with that empty item.
                    currentIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    playingItem = currentIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            // The track URL is the key of its cache record.
                            String id = item.url;
                            boolean isCurrent = item.matches(playingItem);
                            if(activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                CacheItem.Status itemStatus = cacheItem.status;
                                // A pinned record whose file is not found loses its pin. A
                                // DOWNLOADED record is pinned when its file exists and reset to
                                // NONE when it does not, and it counts as an update either way.
                                if(cacheItem.pinned) {
                                    boolean isDownloaded = false;
                                    if(isOnline && activity.audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if(filename != null && filename.length() > 0) {

                                            String fullFilename = activity.audioCacheService.getPath(filename);
                                            File file = new File(fullFilename);
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setPinned(id, false);
                                        updated = true;
                                    }
                                }
                                else if(itemStatus == CacheItem.Status.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if(isOnline && activity.audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if(filename != null && filename.length() > 0) {

                                            String fullFilename = activity.audioCacheService.getPath(filename);
                                            File file = new File(fullFilename);
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if(isDownloaded) {
                                        activity.audioCacheService.setPinned(id, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(id, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                // The status is read again from cacheItem after the changes above.
                                itemStatus = cacheItem.status;
                                // With auto-download off, or a status other than QUEUED, a PLAYING
                                // or STREAMING mark left on a track that is not the service's
                                // current one becomes STOPPED. A QUEUED track with auto-download
                                // on gets a download request instead, unless it is not cacheable
                                // or is a live stream.
                                if(!autoDownloadEnabled || itemStatus != CacheItem.Status.QUEUED) {
                                    if (itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) {
                                        if (!currentIsPlaying || !isCurrent) {

                                            activity.audioCacheService.setStatus(id, CacheItem.Status.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                else {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's state, even when the cache does not track it yet. Each
                            // such write counts as an update, so the rows are redrawn after every
                            // pass while a track plays or is paused.
                            if(currentIsPlaying) {
                                if(isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.Status status;
                                        if(activity.audioService.isStreaming()) {
                                            status = CacheItem.Status.STREAMING;
                                        }
                                        else {
                                            status = CacheItem.Status.PLAYING;
                                        }
                                        activity.audioCacheService.setStatus(id, status);
                                        updated = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        CacheItem.Status status = CacheItem.Status.PAUSED;
                                        activity.audioCacheService.setStatus(id, status);
                                        updated = true;
                                    }
                                }
                            }

                        }
                    }
                }
                else {
                    // Without the player service only the pin and download checks run, and
                    // playback marks are left as they are.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String id = item.url;
                            if(activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if(cacheItem.pinned) {
                                    boolean isDownloaded = false;
                                    if(isOnline && activity.audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if(filename != null && filename.length() > 0) {

                                            String fullFilename = activity.audioCacheService.getPath(filename);
                                            File file = new File(fullFilename);
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setPinned(id, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if(isOnline && activity.audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if(filename != null && filename.length() > 0) {

                                            String fullFilename = activity.audioCacheService.getPath(filename);
                                            File file = new File(fullFilename);
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if(isDownloaded) {
                                        activity.audioCacheService.setPinned(id, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(id, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }

                        }
                    }
                }
            }

            return updated;
        }
        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground always returns a boolean. AsyncTask runs this
            // method on the main thread, where notifyDataSetChanged may be called.
            boolean updated = (Boolean)result;
            if(!isCancelled() && updated) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each start reads the podcast mode, binds the player service unless a bind is already
     * outstanding or done, and registers the three local receivers. It then refreshes the seek
     * bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPodcastMode(this);

        // serviceBinding is true from bindService until onStop, so this check skips binding while
        // a bind is still outstanding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lorroVio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection is reported later,
            // asynchronously, to playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorroVio.broadcast.STATE_CHANGED");
            filter.addAction("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorroVio.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorroVio.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorroVio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorroVio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorroVio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorroVio.Audio596879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService can still hold the service from before the last onStop; the controls then
        // show its state before the new connection arrives. With no service they show the no-track
        // state.
        updateSeekBar();

    }

    /**
     * Coming back from the stopped state, an expandable playlist checks the manager's status.
     * EXPANDED starts a new expansion, SAVED reloads the saved file if it is at most a day old,
     * and any other status keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = Audio596879_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                long maxAgeMillis = ONE_DAY_MILLIS;
                loadPlaylist(maxAgeMillis);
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

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and the player state on every pause, so
        // restoreListIndex can scroll back after recreation or a playlist refresh.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ContentAds.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is saved before anything is torn down. Then the cache task is cancelled, the
     * service unbound, the receivers unregistered and the cached views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save already running in the manager is not repeated.
        if (playlistExpandable && !Audio596879_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding counts here too, so a bind that has not connected yet is undone as well.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView makes the next setTrackTitle look the view up again, and lets
        // updateSeekBar refresh the title from the service. updateSeekBar looks seekBar up again
        // on each call.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner, since the PLAYLIST_EXPANDED broadcast that would hide it cannot
        // arrive once the receivers are gone.
        hideRefreshAction();
    }

    /**
     * A running lookup is cancelled, and the item and service reference are dropped before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only sets retainingConfig; the retained object is whatever the superclass returns.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each must be read with the type it
     * is written with, such as TRACK_INFO_SCROLL_Y_KEY as an int.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when non-null, so a missing key restores null in onCreate.
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, badStatusPageUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown. Otherwise the
        // key is absent, and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, scrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshPending);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * The fields are restored in onCreate; only the superclass work runs here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    // Blinks the current time while playback is paused
    private BlinkHandler seekHider = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if(currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 is computed in int arithmetic, which stays below the int
     * limit of 2,147,483,647, and is then widened to long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Asks Audio596879_PlaylistManager to expand the track arrays into a full playlist and save it
     * to Audio596879_playlist.json. The reply comes as PLAYLIST_EXPANDED, or as ERROR with status
     * ERROR_EXPANDING; both hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent request = new Intent("com.lorroVio.Audio596879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596879_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageDirectory = "Audio596879/playlist_0";
        builder.forcedSource = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();
        Playlist template = builder.build();
        // The template travels through the static setCurrentPlaylist, not through the intent; the
        // receiver reads the same slot back with getCurrentPlaylist.
        Audio596879_PlaylistManager.setCurrentPlaylist(template);
        request.putExtra("com.lorroVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596879_track_files);
        request.putExtra("com.lorroVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596879_track_titles);
        request.putExtra("com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596879_track_descriptions);
        request.putExtra("com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596879_track_types);
        request.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596879_playlist.json");
        // SAVE_AFTER_EXPANDING is true here. Unlike the PLAYLIST_LOADED handler, the
        // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        request.putExtra("com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(request);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved row. With a playlist and a bound service it also starts a requested track:
     * the AutoPlayTrack index, or track 0 when autoPlayPending is set.
     */
    private void refreshTrackList() {
        if(recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            int textResID = R.layout.audio_list_row_audio596879;
            adapter = new AudioListAdapter(this, this, this,
                    playlist, textResID);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if(adapter != null) {
                AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if(playlist != null) {
            if (audioService != null) {
                // The requested track starts only when the service is stopped, or paused on a
                // different playlist. Example: AutoPlayTrack 3 while the service is paused on this
                // same playlist starts nothing, and autoPlayTrack is still reset to -1.
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !isSame) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isSame) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so autoPlayPending is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * -1 means no track is requested. Both refreshTrackList and onServiceConnected reset it to -1
     * after using it, so a request is acted on once.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Marks the track as current, hands the whole playlist to the service, and sends it a play
     * action with the track index. The item is read from the adapter at the same index, so the
     * adapter must be showing this playlist. Without a bound service only the current-track mark
     * changes.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentTrack(trackIndex);
        }
        AudioItem trackItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
            trackItem = ((AudioListAdapter) adapter).getItem(trackIndex);
        }
        if(trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorroVio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar replace the title
                // with the service's now-playing text.
                trackTitleView = null;
                // If the service is not bound, the play intent is also used to bind, and the seek
                // bar is refreshed when the connection arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    /**
     * Uses a fixed preferences file name, unlike the getPreferences file for the list state, which
     * is tied to this activity's class.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.lorroVio.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service, the local playlist and the indicator, persists it, and
     * shows alertMsg unless that is null or empty. The menu passes null, so only the indicator
     * button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMsg) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next loadRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if(alertMsg != null && alertMsg.length() > 0) {
            showToast(alertMsg);
        }
    }
    /**
     * The local playlist takes the mode and, for SHUFFLE, is shuffled. The service's playlist
     * takes the mode as well, and for SHUFFLE it is shuffled only when there is no local playlist
     * or hasSameOrder reports a different order. The mode is then persisted and alertMsg shown, as
     * in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMsg) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {

                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(alertMsg != null && alertMsg.length() > 0) {
            showToast(alertMsg);
        }
    }

    /**
     * loadRepeatMode returns null only when there is no preferences object. Only then are the
     * playlist, the service and finally OFF consulted, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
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
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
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
     * The stored value is the enum name written by setRepeatMode, and a missing key gives OFF.
     * valueOf throws IllegalArgumentException for any name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }
    /**
     * Works like loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row to this activity's preferences. With a playlist it also
     * writes the playlist's state name and its current track index.
     */
    private void saveListState() {
        if(layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example an empty list or a row taller
            // than the screen, and 0 is stored instead.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The visibility that seekHider applies on its next run. Each run applies the value and then
     * flips it, which makes the current time blink.
     */
    private boolean currentTimeVisible = false;

    /**
     * Receives the cache service. On connection it stores the service, marks it bound, and calls
     * switchCache and then mergeAndDelete with two cache file names. On disconnection it clears
     * the bound flag and pendingCacheItem but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio596879_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     * AudioServiceReceiver ignores broadcasts outside that case.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group id of the track info entry. It must differ from the TYPE_ values and from 11 to 19,
     * since onContextItemSelected switches on the group id.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;

    /**
     * Shows the share item as an action with its icon when shareActionShown is set, and keeps the
     * refresh item only while refreshPending is set. It also shows a spinner that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionShown) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if(actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching the current modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks the on item, and a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                int shuffleItemID = R.id.shuffle_mode_off;
                if(getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemID = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(shuffleItemID);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                int repeatItemID = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatItemID);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and starts an expansion. Share builds its text from the
     * service's loaded track, else from the local current track, else from the app name. The
     * shuffle items leave handled false, so they also reach super.onOptionsItemSelected. The
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Example: now-playing text "Song" with a shareable URL gives the listening_to
                // text for "Song", then a space and the URL. Text equal to no_track is left out,
                // which leaves just the URL.
                if(audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.shouldShareUrl()) {
                        if(message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                }
                else if(playlist != null) {
                    // A current track of -1 is skipped; formatTrackTitle already wraps the title
                    // in the listening_to text.
                    if(playlist.getCurrentTrack() != -1) {
                        String nowPlaying = formatTrackTitle(playlist.getCurrentItem());
                        message += nowPlaying;
                    }
                }
                if(message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }
    /**
     * Each entry's item id is the track index and its group id the action, and
     * onContextItemSelected reads both back. The ringtone entry needs a phone device as well as
     * ringtoneAllowed.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    // Added only for a non-null item; the other entries still appear, under a
                    // generic header.
                    menu.add(GROUP_ID_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (isPhoneDevice()) {
                        menu.add(TYPE_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(TYPE_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(TYPE_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(TYPE_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * Dispatches on the group id and uses the item id as the track index; an item id of -1 goes to
     * the superclass. Groups 1 to 3 lead into the permission flow, 4 shares, 6 fetches track info,
     * and 11 to 19 act on the cache and the player for that row. Unknown groups also go to the
     * superclass, and all others return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            case TYPE_RINGTONE:
                if(ringtoneAllowed) {
                    // The permission flow runs in this order: the system write-settings screen
                    // (request code 50, handled in onActivityResult), then the storage permission
                    // in requestRingtonePermission, then setRingtoneFromTrack.
                    if (!canWriteSettings()) {
                        requestSettingsPermission(TYPE_RINGTONE, trackIndex);
                    }
                    else {
                        requestRingtonePermission(TYPE_RINGTONE, trackIndex);
                    }
                }
                break;
            case TYPE_NOTIFICATION:
                if(notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(TYPE_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestRingtonePermission(TYPE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case TYPE_ALARM:
                if(alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(TYPE_ALARM, trackIndex);
                    }
                    else {
                        requestRingtonePermission(TYPE_ALARM, trackIndex);
                    }
                }
                break;
            // The share text is the formatTrackTitle result for the chosen row.
            case TYPE_SHARE:
                if(shareAllowed) {
                    Intent sharingIntent = null;
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String shareSubject = formatTrackTitle(trackItem);
                            if (shareSubject.length() == 0) {
                                shareSubject = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeIndex));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // onPrepareDialog starts the lookup for pendingTrackItem when the progress dialog is
            // shown.
            case GROUP_ID_TRACK_INFO:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;
            case 11: {
                // Download the track and play it once it is cached
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. PendingIntents whose
                        // intents differ only in their extras are matched as one when their
                        // request codes are equal.
                        int requestCode = RequestCodes.next();
                        Playlist servicePlaylist = playlist;
                        String storedTitle = trackItem.title;
                        Intent playIntent = new Intent("com.lorroVio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorroVio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            playIntent.putExtra("com.lorroVio.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        playIntent.putExtra("com.lorroVio.extra.PLAYLIST_MANAGER_PREFIX", Audio596879_PlaylistManager.getActionPrefix());
                        if (storedTitle != null && !storedTitle.isEmpty()) {
                            playIntent.putExtra("com.lorroVio.extra.TITLE", storedTitle);
                        }
                        Intent loadIntent = Audio596879_PlaylistManager.createLoadIntent(this, "Audio596879_playlist.json");
                        // The play intent carries a PendingIntent that starts the playlist
                        // manager's load of Audio596879_playlist.json.
                        playIntent.putExtra("com.lorroVio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The play intent is wrapped as a PendingIntent and handed to the download
                        // request as its autoplay intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts AudioCacheService with the same
                            // URL and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, pendingIntent);
                            }
                            else {
                                Intent download = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.lorroVio.extra.FROM_URI", trackItem.url);
                                download.putExtra("com.lorroVio.extra.AUTOPLAY", true);
                                download.putExtra("com.lorroVio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without starting playback, for cacheable tracks that are not live streams.
            case 12: {
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.requestDownload(trackItem.url);
                        }
                        else {
                            Intent download = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.lorroVio.extra.FROM_URI", trackItem.url);
                            download.putExtra("com.lorroVio.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if(playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the row's track through playTrack.
            case 14:
                playTrack(trackIndex);
                break;
            case 15:
                playTrack(trackIndex);
                break;
            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this playlist; for any other row nothing happens.
            case 16: {
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Restart the track from the beginning
                boolean viewUpdated = false;
                // For the service's current track, the player seeks to 0 and the stored cache
                // position is reset as well. For any other row only the stored position is reset,
                // which needs the cache service. The rows are redrawn only when something changed.
                if(audioService != null && playlist != null) {
                    boolean currentSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);
                    if(currentSelected) {

                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            String trackURL = playlist.getUrl(trackIndex);
                            audioCacheService.setPlaybackPosition(trackURL, 0);
                        }
                        viewUpdated = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            String trackURL = playlist.getUrl(trackIndex);

                            audioCacheService.setPlaybackPosition(trackURL, 0);
                            viewUpdated = true;
                        }
                    }
                    if(viewUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, either directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: {
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.url);
                        }
                        else {
                            Intent delete = new Intent("com.lorroVio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.lorroVio.extra.FROM_URI", trackItem.url);
                            startService(delete);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The step after the settings permission. It stores the request and asks for
     * WRITE_EXTERNAL_STORAGE if that is missing; otherwise it sets the sound at once and clears
     * the pending request. A permission request uses ringtoneType as its request code, so
     * onRequestPermissionsResult can tell the three kinds apart.
     */
    private void requestRingtonePermission(int ringtoneType, int selectedTrack) {

        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = selectedTrack;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the user has declined before, a rationale dialog comes first. OK then requests
            // the permission, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds ringtoneType here
                                        // unless another request replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio596879.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        });
                return;
            }
            else {
                // Without a rationale, the request goes out directly with ringtoneType as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
        }

        // Maps the TYPE_ value to the RingtoneManager type; TYPE_SHARE and any other value do
        // nothing.
        switch(ringtoneType) {
            case TYPE_RINGTONE:
                setRingtoneFromTrack(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case TYPE_NOTIFICATION:
                setRingtoneFromTrack(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case TYPE_ALARM:
                setRingtoneFromTrack(selectedTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }
    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or by touching outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Request codes 1 to 3 set the matching sound for the stored track when the first result is a
     * grant. An empty grantResults, which the platform sends when the request is interrupted,
     * counts as a denial. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CHANGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_CHANGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CHANGE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Stores the request and shows a dialog whose OK button opens the system screen for granting
     * this package permission to modify system settings. That screen's result comes back to
     * onActivityResult with request code 50.
     */
    private void requestSettingsPermission(int ringtoneType, int selectedTrack) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = selectedTrack;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorroVio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });

    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * Receives a live stream's lookup result, which may be Track.empty(). It clears the lookup
     * state at once. Then, on the main thread, it removes the progress dialog, builds the info
     * texts and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(AudioItem item, Track track) {

        metadataTask = null;
        pendingTrackItem = null;
        // mainHandler is created with the activity on the main thread, so the posted work runs
        // there whichever thread calls this method.
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);

                    // Track.empty() is compared by reference, so only that exact object counts as
                    // empty.
                    if(track != null && track != Track.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; with no song title the item title stands alone.
                        if(track.getSongTitle().length() > 0) {
                            Audio596879.this.trackInfoTitle =
                                    item.title + lineSeparator + lineSeparator + track.getSongTitle();
                        }
                        else {
                            Audio596879.this.trackInfoTitle = item.title;
                        }
                        String statusStr;
                        // Any nonzero streamStatus counts as online.
                        if (track.streamStatus != 0) {
                            statusStr = getString(R.string.metadata_status_online);
                        }
                        else {
                            statusStr = getString(R.string.metadata_status_offline);
                        }
                        Audio596879.this.trackInfoShoutcast = statusStr + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                track.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                track.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                track.bitrate);
                    }
                    else {
                        Audio596879.this.trackInfoTitle = item.title;
                        Audio596879.this.trackInfoShoutcast = "";
                    }
                    // A stream lookup supplies no artist, album or year, so those sections stay
                    // hidden.
                    Audio596879.this.trackInfoArtist = "";
                    Audio596879.this.trackInfoAlbum = "";
                    Audio596879.this.trackInfoYear = "";
                    Audio596879.this.trackInfoDescription = item.description;
                    Audio596879.this.trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog only fills the dialog while
                    // this flag is true.
                    Audio596879.this.showingTrackInfo = true;
                    Audio596879.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The track info lookup is over: no task runs and no item waits for its info.
     */
    void clearTrackInfoLookup() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * The next showDialog(DIALOG_TRACK_INFO) builds the track info dialog afresh.
     */
    void resetTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The track info set in the trackInfo fields opens scrolled to its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URL that differs from badStatusPageUrl. Example: with badStatusPageUrl
     * null, any non-null URL gives true, while a null URL gives false and leads to the empty-Track
     * path in onPrepareDialog.
     */
    private boolean isTrackChanged(String trackURL) {
        return trackURL != null && !trackURL.equals(badStatusPageUrl);
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls until
     * removeDialog. That is why the progress dialog is removed after each lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read views
                // inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_METADATA:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only stops a lookup that is still running. Once a lookup has
                        // finished, metadataTask is already null and nothing is cleared here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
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

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // When the flag is false, the view keeps its previous contents.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream status and description each show their heading,
                    // rule and text together, or hide all three with GONE so that no gap remains.
                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.GONE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.GONE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }
                        if(shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.GONE);
                        }
                        if(shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when a description is
                            // shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so that scrollTo runs after the new text has been laid
                                // out; a ScrollView clamps the offset to its content, which before
                                // layout may still be the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio596879.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.GONE);
                        }
                        if(descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.GONE);
                        }
                        if(descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_METADATA: {
                // Copied to a final local because the callbacks below clear the field before they
                // use the item.
                final AudioItem trackItem = pendingTrackItem;
                if(trackItem != null) {
                    // Live streams go through TrackLoader, whose result comes back through
                    // Audio596879_TrackLookupCallback. Other tracks use the TrackInfoCallback
                    // below, fed by AssetMetadataTask for bundled assets and by UrlMetadataTask
                    // otherwise.
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose URL equals badStatusPageUrl gets no metadata request. Its
                        // info is shown with an empty Track, so only the item title and
                        // description appear.
                        if (isTrackChanged(trackItem.url)) {
                            TrackLoader loader = new TrackLoader(new Audio596879_TrackLookupCallback(this, trackItem));
                            metadataTask = loader;
                            loader.execute(new String[]{trackItem.url});
                        }
                        else {
                            showTrackInfo(trackItem, Track.empty());
                        }
                    }
                    else {
                        // Clears the lookup state at once and posts its UI work through
                        // mainHandler, so it works from any thread.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoReady(TrackInfo info) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_METADATA);

                                            // The file's own title wins; an empty or null one
                                            // falls back to the item title.
                                            Audio596879.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
                                            Audio596879.this.trackInfoArtist = info.artist;
                                            Audio596879.this.trackInfoAlbum = info.album;
                                            Audio596879.this.trackInfoYear = info.year;
                                            Audio596879.this.trackInfoShoutcast = "";
                                            Audio596879.this.trackInfoDescription = trackItem.description;
                                            Audio596879.this.trackInfoScrollY = 0;

                                            Audio596879.this.showingTrackInfo = true;
                                            Audio596879.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if(trackItem.isAsset()) {
                            AssetMetadataTask loader = new AssetMetadataTask(listener);
                            metadataTask = loader;
                            try {
                                String fileName = trackItem.url;
                                // Example: asset folder "audio" and url "song.mp3" open
                                // "audio/song.mp3"; with an empty or null folder, the url itself
                                // is the asset path.
                                String assetFolder = playlist != null ? playlist.assetFolder : Playlist.ASSET_FOLDER;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName =  assetFolder + "/" + fileName;
                                }
                                // openFd throws IOException for a missing asset, and also for a
                                // compressed one, because a file descriptor can only be taken for
                                // uncompressed assets.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                loader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // On failure the info dialog still opens and shows only the item
                                // title and description.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_METADATA);

                                            Audio596879.this.trackInfoTitle = trackItem.title;
                                            Audio596879.this.trackInfoArtist = "";
                                            Audio596879.this.trackInfoAlbum = "";
                                            Audio596879.this.trackInfoYear = "";
                                            Audio596879.this.trackInfoShoutcast = "";
                                            Audio596879.this.trackInfoDescription = trackItem.description;
                                            Audio596879.this.trackInfoScrollY = 0;

                                            Audio596879.this.showingTrackInfo = true;
                                            Audio596879.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlMetadataTask loader = new UrlMetadataTask(listener);
                            metadataTask = loader;
                            loader.execute(new String[]{trackItem.url});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed. Posting defers the removal until the current showDialog call has
                    // returned.
                    if(mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used;
     * canWriteSettings is asked instead. If the permission is now granted, the stored request
     * continues to the storage step; otherwise it is cleared. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if (pendingPermissionRequest != -1) {
                    if (pendingPermissionResult != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionResult);
                    }
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * PHONE_TYPE_NONE means the device has no telephony radio. When no TelephonyManager is
     * available, the device is treated as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }
    /**
     * MEDIA_MOUNTED means external storage is present with read and write access.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid item, a track that is not a live
     * stream, and a phone device when a ringtone is asked for. It shows a toast for the first
     * check that fails. When all pass, SetRingtoneService receives the item, the playlist's asset
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        AudioItem trackItem = null;
        if(isStorageMounted()) {
            if(playlist != null) {
                if(playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if(trackItem != null) {
                    if(!trackItem.type.isLiveStream()) {
                        // Example: on a device without telephony, TYPE_RINGTONE is refused with
                        // unable_to_set_ringtone_on_wifi, while TYPE_NOTIFICATION and TYPE_ALARM
                        // still go ahead.
                        if(isPhoneDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();

        }
    }
    /**
     * Maps the three RingtoneManager types to display names for the error toasts, and throws
     * IllegalArgumentException for any other value. setRingtoneFromTrack only passes those three
     * types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Builds the share text. With a title, the non-empty artist, album and year follow in
     * parentheses, joined by ", ", and the URL follows after a space when shouldShareUrl is true.
     * Without a title, the URL alone is used, and a null item gives empty text. The result is
     * always wrapped in the listening_to string.
     */
    private String formatTrackTitle(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "T" with artist "A", album "B" and no year gives "T (A, B)";
                // title "T" with only a year "Y" gives "T (Y)"; with none of the three, the title
                // stays "T".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if(item.shouldShareUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    text = title;
                }
            }
            else {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Swaps the refresh icon for the menu_item_progress layout. Without a menu item yet, it only
     * sets progressWhenReady, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the transport bar in line with the service. When the service is missing or holds
     * another playlist, everything is reset to the no-track state. Otherwise the seek bar takes
     * the track's duration and position, the title is refreshed when needed, and a one-second
     * update loop starts while playing. seekBar is looked up on each call because onStop drops it.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced when the view was dropped (in onStop or playTrack),
                    // when no title has been set yet, or when it still reads no_track. Otherwise
                    // the newer text set by the receivers is kept.
                    if(trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means the position or duration is unknown, and it is
                    // shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater re-posts itself every second while the service reports
                        // playing.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attaches a new listener on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the programmatic setProgress calls elsewhere in
                        // this class report fromUser as false.
                        if (fromUser && audioService != null) {
                            // While the service holds another playlist, only the time label
                            // follows the drag.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);

                            }
                            Audio596879.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // Shows the pause button while playing and the play button otherwise.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Handles clicks on the transport bar. Play hands this playlist to the service and plays its
     * current track, or track 0 without a playlist. Previous and next go to the service while it
     * holds this playlist; otherwise they only move the local current-track mark and redraw the
     * rows. The shuffle indicator toggles its mode and the repeat indicator cycles its mode, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {

        if(view != null) {
                switch (view.getId()) {
                    case R.id.play:
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            intent.putExtra("com.lorroVio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrack() : 0);
                            intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
                            startService(intent);
                        }
                        break;
                    case R.id.pause:
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case R.id.stop:
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // isCurrentPlaylistPlaying also ensures that audioService is non-null before
                    // it is used.
                    case R.id.prev:
                        if (isCurrentPlaylistPlaying()) {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {

                            if(playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case R.id.next:
                        if (isCurrentPlaylistPlaying()) {
                            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {

                            if(playlist != null) {
                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case R.id.indicator_shuffle:
                        if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        }
                        else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                        break;
                    // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    case R.id.indicator_repeat:
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        switch(repeatMode) {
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
                        break;
                    default:
                        break;
                }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where it matches
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // At both call sites playlist has just been set to loadedPlaylist, so the two refer to the
        // same object. When the service holds a playlist that isSameAs rejects but isSamePlaylist
        // accepts, the service's current track is carried over into the loaded one.
        if(audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if(!servicePlaylist.isSameAs(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // A different playlist keeps playing in the service and is left untouched.
                        return;
                    }
                    // The service's index is used only if its item is the one the service is
                    // playing; otherwise the loaded playlist is searched for that item, then for
                    // its URL. Example: the service reports index 4 but its item at 4 is not the
                    // one playing; if the track is found at 2 in the loaded playlist, 2 becomes
                    // current.
                    int foundIndex = servicePlaylist.getCurrentTrack();
                    if(foundIndex == -1 || !AudioItem.same(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            foundIndex = loadedPlaylist.indexOf(currentTrack);
                            if (foundIndex == -1) {
                                String url = currentTrack.url;
                                foundIndex = loadedPlaylist.indexOfUrl(url);
                            }
                        }
                        else {
                            foundIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the loaded playlist's current
                    // track unchanged.
                    if(loadedPlaylist.isValidIndex(foundIndex)) {
                        loadedPlaylist.setCurrentTrack(foundIndex);
                    }
                }
                // The loaded playlist takes over the service's playback state.
                loadedPlaylist.state = audioService.getState();
            }
            // A service without a playlist also receives the loaded one, with start position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both take the new playlist from the
     * manager's static slot, apply the persisted modes, sync it into the service, and refresh the
     * list and indicators; LOADED also saves it and updates the seek bar. NOT_LOADED starts an
     * expansion. ERROR reads a PlaylistStatus name, and only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSaved;
                if(audioService != null) {
                    // Computed before playlist is replaced. It is true when the service has no
                    // playlist or holds the one this activity showed so far. It is false without a
                    // service, so audioService is non-null whenever isSaved is true.
                    isSaved = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                else {
                    isSaved = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio596879_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // The loaded playlist's own modes are replaced by the persisted ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded playlist, now carrying the current modes and track, back
                    // through the manager.
                    savePlaylist();

                    if (isSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused track makes the current time blink, as in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (seekHider != null) {
                                seekHider.start();
                            }
                        }
                    }
                }
            }
            else if("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED starts an expansion of the track arrays.
                expandPlaylist();
            }
            else if("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as the PLAYLIST_LOADED branch, except that it saves
                // nothing, updates no seek bar, and always hides the spinner at the end.
                boolean isSaved;

                if(audioService != null) {
                    isSaved = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                else {
                    isSaved = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio596879_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                    }
                }
                // Runs even when the manager's slot is empty, so an expansion reply always takes
                // the spinner down.
                hideRefreshAction();
            }
            else if("com.lorroVio.Audio596879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.lorroVio.Audio596879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException when the status is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist. STATE_CHANGED
     * updates the buttons, seek bar, time blink and title for the new state and redraws the rows.
     * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.lorroVio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorroVio.extra.STATE");
                // The STATE extra must name an AudioService.State; Enum.valueOf throws on a null
                // or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Preparing:

                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // Stopped resets the position and the buttons; a shown title is blanked, while
                    // the no_track text stays.
                    case Stopped:

                        if(seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopTimeBlink();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, which also sets the maximum and
                        // starts the progress loop.
                        updateSeekBar();

                        updatePlayButtons(true);
                        stopTimeBlink();

                        break;
                    case Paused:

                        updatePlayButtons(false);

                        // Paused starts the time blink, which Preparing, Stopped and Playing stop.
                        if(seekHider != null) {
                            seekHider.start();
                        }

                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change, so they can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.lorroVio.broadcast.POSITION_CHANGED".equals(action)) {

                // Without a seek bar, as after onStop, the position is ignored.
                if(seekBar != null) {
                    int currentTime = intent.getIntExtra("com.lorroVio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));

                }
            }
            else if("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorroVio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    // Empty text shows no_track. While the service is stopped, a title other than
                    // no_track is blanked instead of replaced.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            }
            else if("com.lorroVio.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.lorroVio.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("com.lorroVio.extra.ERROR_MESSAGE");
                if(statusMsg != null) {
                    setTrackTitle(statusMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent request = new Intent("com.lorroVio.Audio596879.PlaylistManager.action.LOAD", null, this, Audio596879_PlaylistManager.class);
        request.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596879_playlist.json");
        request.putExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(request);
    }
    private void savePlaylist() {
        Intent request = new Intent("com.lorroVio.Audio596879.PlaylistManager.action.SAVE", null, this, Audio596879_PlaylistManager.class);
        request.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596879_playlist.json");
        // The playlist is put into the manager's static slot before the service is started.
        Audio596879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(request);
    }


    /**
     * The pause button replaces the play button only when isPlaying is true and the service holds
     * this playlist. The hidden button is GONE, so the two share one place. Example: isPlaying
     * true while the service plays another playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the accent; SEQUENTIAL and any other value
     * reset the drawable and use normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and the other modes use the plain repeat
     * drawable. ONE_TRACK and ALL_TRACKS end with the accent tint, while OFF and any other value
     * use normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Null or empty messages are ignored; the Toast is created once and reused with new text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both time setters cache the view after the first successful lookup, and do nothing while no
     * view is found.
     */
    private void setTotalTime(String timeString) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    private void setCurrentTime(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is stored even when there is no view, so the text survives into the saved state
     * and into the next updateSeekBar comparison.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {

            trackTitleView.setText(titleString);
        }
    }
    /**
     * Acts only once the time view is known. The view is forced visible, so a blink stopped
     * mid-cycle does not leave it hidden.
     */
    private void stopTimeBlink() {
        if(seekHider != null) {
            if(currentTimeView != null) {
                seekHider.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Seek bar update loop started by updateSeekBar with postDelayed, so it runs on the main
     * thread. It re-posts itself every second while the service plays, and stops once playback
     * stops, the service is null, or seekBar has been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {

                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown, and the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Set by cacheConnection; it is true from the cache service's connection until its
     * disconnection.
     */
    private boolean cacheServiceBound;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnection, and
     * serviceBinding from bindService until onStop. onStart checks both to avoid binding twice,
     * and playTrack checks serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created on the main thread together with the activity, so posted work runs on the main
     * thread even when a lookup callback arrives from another thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * These flags gate the matching context menu entries and are checked again in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;

    /**
     * On connection it stores the service, refreshes the seek bar, starts the blink if paused, and
     * reconciles the playlists. An empty service receives this playlist, and a service holding the
     * same playlist has its instance adopted by the activity and the adapter. A pending auto-play
     * request is then served. Disconnection only clears serviceBound, and audioService keeps its
     * last value.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if(audioService != null && isCurrentPlaylistPlaying()) {
                if(audioService.getState() == AudioService.State.Paused) {
                    if (seekHider != null) {
                        seekHider.start();
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a freshly created service reports a null or empty playlist, so it
                // receives this one, with start position 0 and without continued playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    
                }
                else {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance lets the list show the service's current
                        // track and state.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in refreshTrackList, the requested track never interrupts this playlist while
                // it is playing or paused. Both pending requests are cleared, so the track starts
                // only once.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    // Track 0 starts whatever the service's state; autoPlayPending is then
                    // cleared.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the current modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

}
