/*
 * Shows a playlist of audio tracks in a RecyclerView with transport buttons, a seek bar, time
 * labels and shuffle and repeat toggles, and drives playback through AudioService. The service is
 * bound in onStart and unbound in onStop. Commands go out as startService intents, and state,
 * position, title and error news come back as local broadcasts to AudioServiceReceiver. The
 * playlist is either built in place from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio596950_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist, an adapter refresh and a service sync. Row context menus lead to ringtone setting,
 * sharing, track-info dialogs and cache actions.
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
import android.content.res.AssetManager;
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

public class Audio596950
    extends
        AndromoActivity
    implements 
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackContextMenuListener
{
    /**
     * The activity type reported to analytics by getActivityTypeForAnalytics.
     */
    private static final String EVENT_TYPE = "Audio"; 
    private static boolean sDefaultEnabled = true;
    
    /**
     * The track list. onCreate gives it a fixed size and a vertical LinearLayoutManager, and
     * refreshPlaylistAdapter attaches or updates its AudioListAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition reads the first fully visible row from it, and restoreListPosition tells it
     * to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Background cache reconciliation task. onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask metadataTask;
    /**
     * Each of these receivers is registered with the local broadcast manager in onStart only while
     * its field is null, and is unregistered and nulled in onStop. This keeps one instance
     * registered per started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop, so it must exist before the first
     * onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * The bound playback service, taken from the binder in onServiceConnected. It is null until
     * the first connection and is cleared only in onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. While it is null, cache actions fall back to startService
     * intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingRequest;
    
    /**
     * Views are looked up lazily and cached. onStop nulls titleView and seekBar, and playTrack
     * nulls titleView, so the next setTrackTitle or updatePlayerControls fetches them again. A
     * null titleView also tells updatePlayerControls to rewrite the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh action of the options menu, kept only when needRefreshAction holds.
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshItem;
    
    /**
     * Root view of the track-info dialog, set in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved across recreation and reset to zero
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are filled by fetchTrackInfo, shown by onPrepareDialog and carried
     * through onSaveInstanceState. A dialog shown again after recreation therefore gets the same
     * content without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is non-null from the context-menu request until the
     * lookup reports or is cancelled, and it is saved so a recreated activity can restart the
     * lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * True from fetchTrackInfo until the track-info dialog is dismissed with OK or cancelled.
     * onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Minus one until onCreate reads the theme index from AppInfo. It is later used to look up the
     * app name for share text.
     */
    int themeIndex = -1;
    
    /**
     * True between onServiceConnected and an unbind or disconnect. bindRequested is set as soon as
     * bindService is called and blocks a second bind from onStart until onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested while refreshItem did not exist yet.
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected may
     * swap in the service's own object, so it can be the same instance the service plays.
     */
    private Playlist playlist;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, minus one when absent. It is
     * consumed once, either in refreshPlaylistAdapter or in onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation read in onCreate. It stays minus one when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Last text handed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to tell placeholder text from a real title.
     */
    private String statusText;
    /**
     * A live-stream lookup is skipped when an item's URL equals this value. It is restored from
     * the LastBad7Html key, and volatile makes a write from any thread visible to the next read.
     */
    volatile String badStatusPageUrl;
    
    /**
     * Group id and row of a ringtone action waiting for a permission answer. Both are minus one
     * when nothing waits, and together they carry the request across the dialog, the settings
     * screen and the system permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Set while the activity is being retained across a configuration change, and reset in
     * onPause.
     */
    private boolean configChanging;
    
    /**
     * When set, refreshPlaylistAdapter or onServiceConnected starts track zero. onCreate sets it
     * false.
     */
    private boolean playFirstPending;
    /**
     * Feature switches for the share action and the four context-menu actions. Each is checked
     * both when a menu is built and when its selection is handled.
     */
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true ;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the resource arrays call for a playlist built by the manager service rather than in
     * place. It gates the loads, saves and refreshes in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * Phase of the blinking current-time label. Each blinkHelper run applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted by lookup callbacks run
     * there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Toolbar primary colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * The accent tints the transport buttons, the time and title texts and an active shuffle or
     * repeat indicator. defaultColor tints inactive indicators, and applyThemeColors recomputes
     * both.
     */
    private int accentColor = 0xDfffffff;
    private int defaultColor = 0xDfffffff;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PodcastMode playerType = PodcastMode.STREAM;
    
    /**
     * Shared by every instance. isParentReachable asks it about this activity with the value
     * material.
     */
    private static AndromoActivity.ParentChecker parentChecker = 
            new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this,
                "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596950_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio596950_activity_title);
        
        // The music controls live in a ViewStub that is inflated here. With NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            
            View inflated = stub.inflate();
            
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Every transport and mode button sends its clicks to onClick, which dispatches on the
        // view id. A button missing from the layout is skipped.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }
        
        // The layout must contain the recycler view, because it is dereferenced without a check.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // This local starts from the saved flag and also turns true when a lookup was in flight at
        // save time, while the field only takes the saved flag. Both feed trackInfoHidden below.
        boolean showingTrackInfo = false;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = 
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            
            badStatusPageUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was running. If the progress dialog is shown again
            // after recreation, onPrepareDialog restarts the lookup from this item.
            pendingItem = 
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Restoring the title through setTrackTitle also puts statusText back, so
            // updatePlayerControls sees a real title and keeps it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            // A refresh spinner that was pending or running before recreation starts again when
            // onCreateOptionsMenu finds the refresh item.
            startProgressWhenReady = 
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
            // Minus one means no autoplay request. The index is only stored here and is acted on
            // once the playlist and the service are both present.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;
        
        // When the manager is idle, this screen decides how to obtain the playlist. When the
        // manager is already loading or expanding, no second request is sent and the playlist
        // arrives later through PlaylistManagerReceiver.
        if (!Audio596950_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = 
                    Playlist.isExpandable(this,
                            R.array.Audio596950_track_types,
                            R.array.Audio596950_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                
                boolean trackInfoHidden = (!this.showingTrackInfo) && 
                        (!showingTrackInfo);
                // One day; a max age of 0 is passed instead
                // when track info was showing or being fetched.
                long maxAge = (trackInfoHidden) ? 
                        DateUtils.DAY_IN_MILLIS : 0L;
                
                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // makes the receiver call expandPlaylist. DAY_IN_MILLIS is 86,400,000, the value a
                // fresh launch passes here.
                loadPlaylist(maxAge);
            }
            else
            {
                // Same storage directory, forced source, modes and activity name as the builder in
                // expandPlaylist. Both paths describe one playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageDirectory = "Audio596950/playlist_3";
                
                expander = expander.addTracks(this,
                        R.array.Audio596950_track_files,
                        R.array.Audio596950_track_titles,
                        R.array.Audio596950_track_descriptions,
                        R.array.Audio596950_track_types);
                
                expander.forcedSource = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityName = getClass().getName();
                
                // In onCreate the service is not bound yet, so the autoplay part of
                // refreshPlaylistAdapter waits for onServiceConnected.
                playlist = expander.build();
                
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a recreation the saved bundle already supplied playlistExpandable and
            // needRefreshAction, so they are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = 
                        Playlist.isExpandable(this,
                                R.array.Audio596950_track_types,
                                R.array.Audio596950_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            
            if (Audio596950_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet, so this only sets startProgressWhenReady. The
                // spinner appears when onCreateOptionsMenu runs.
                startRefreshAnimation();
            }
        }
        
        /* Do this so that the hardware volume controls work when this 
         * activity is in foreground.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout content = findViewById(R.id.contentAdLayout);
        ContentAds.show(this, content);
        
        WindowManager windowManager = 
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // Minus one asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets accentColor and defaultColor and tints the controls. Minus one is the sentinel for
     * taking the accent from the toolbar theme's primary colour, so opaque white, whose int value
     * is also minus one, cannot be passed explicitly. defaultColor starts as the accent and is
     * replaced by ThemeUtils.getColorOr when the theme has a toolbar style.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero style id means the theme sets no toolbar style, and the accent then keeps its
            // previous value.
            if (styleId != 0)
            {
                Context themedContext = 
                        ThemeUtils.getThemedContext(this, styleId);
                
                this.accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        
        defaultColor = this.accentColor;
        
        int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            Context themedContext = 
                    ThemeUtils.getThemedContext(this, styleId);
            
            defaultColor = ThemeUtils.getColorOr(themedContext, this.accentColor); 
        }
        
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.accentColor);
        }
        
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.accentColor);
        }
        
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Indicators start in defaultColor. updateShuffleIndicator and updateRepeatIndicator later
        // retint an active mode with the accent.
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.accentColor);
        }
    }
    
    /**
     * A primary colour of minus one means none is available, and the control background is left
     * alone. The accent is always reapplied, and an accent of minus one falls back to the theme
     * lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            
            LinearLayout controlLayout = 
                    findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(accentColor);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPodcastMode(this);
        
        // bindRequested stops a second bindService while the first connection is still pending,
        // and onStop clears it after unbinding. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            
            // The START action carries player type 0. The same connection object is used for every
            // bind and unbind, as unbindService requires.
            Intent intent = new Intent("com.lorroVio.audio.action.START", null, 
                    this, AudioService.class);
            intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
            
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The filter covers state, now-playing text, position, track-change and error broadcasts,
        // all handled by AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = 
                    new IntentFilter("com.lorroVio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorroVio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorroVio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorroVio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = 
                    new IntentFilter("com.lorroVio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorroVio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver,
                    intentFilter);
        }
        
        // Load, failed-load, save, expand and error results of the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = 
                    new IntentFilter("com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorroVio.Audio596950.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver,
                    intentFilter);
        }

        // audioService is cleared only in onDestroy. After a stop and restart, the controls are
        // therefore drawn from the previous service object until the new connection arrives. On a
        // first start it is null and the controls show the idle state.
        updatePlayerControls();

    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status triggers a new expansion
     * and a SAVED one a load with one day as the maximum age. Any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            ContentAds.refresh();
            
            PlaylistStatus status = Audio596950_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // The list position and the playlist's state and current track are stored on every pause,
        // so restoreListPosition can scroll back after the next adapter refresh.
        saveListPosition();
        
        configChanging = false;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout content = findViewById(R.id.contentAdLayout);
        ContentAds.show(this, content);
    }

    /**
     * Order matters. The playlist is saved first, while the list and the service are still
     * present. The save is skipped while the manager saves or expands. Then the cache task is
     * cancelled, the service is unbound and the receivers are unregistered.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
            boolean preserve = Audio596950_PlaylistManager.isSavingOrExpanding(this);
            
            if (!preserve)
            {
                savePlaylist();
            }
        }
        
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        if (serviceBound)
        {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Dropping these cached views makes the next lookups find them afresh.
        titleView = null;
        seekBar = null;
        
        // This also clears startProgressWhenReady, so a spinner does not resume by itself on the
        // next start.
        stopRefreshAnimation();
    }
    
    /**
     * cancel(true) interrupts the running lookup and keeps its onPostExecute from running after
     * the activity is gone. pendingItem is cleared here, after onSaveInstanceState has
     * already written it, so a recreated activity still receives it from the bundle.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;
        
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked before the base class builds the retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Written only when a lookup is running. A missing key restores as null.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", badStatusPageUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // key is written and onCreate restores zero.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollViewHolder = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewHolder != null)
                {
                    trackInfoScrollY = scrollViewHolder.getScrollY();

                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        // The texts are written even when null, so a restored dialog gets exactly the state it
        // had.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
    }

    /**
     * Asks the manager service to build the playlist from the resource arrays and to save it
     * afterwards. The manager is first given a playlist built with no tracks added but with the
     * storage directory, forced source, modes and activity name set. The result arrives as
     * PLAYLIST_EXPANDED, or as an ERROR carrying ERROR_EXPANDING, and both paths stop the spinner
     * started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorroVio.Audio596950.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Audio596950_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageDirectory = "Audio596950/playlist_3";
        
        expander.forcedSource = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        
        expander.activityName = getClass().getName();
        
        Audio596950_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.lorroVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596950_track_files);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596950_track_titles);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596950_track_descriptions);
        intent.putExtra("com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596950_track_types);
        
        // This is the same file name loadPlaylist and savePlaylist use, so the next load finds
        // what an expansion saved.
        intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596950_playlist.json");
        intent.putExtra("com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        startRefreshAnimation();
    }
    
    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the saved position. It also carries out a pending autoplay or play-first request, but only
     * once both the playlist and the service exist. Until then the requests stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        RecyclerView list = recyclerView;
        if (list == null)
        {
            return;
        }
        
        if (list.getAdapter() == null)
        {
            AudioListAdapter adapter = 
                new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio596950);
            
            list.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // An intent-supplied track index takes precedence over playFirstPending. The track
            // starts only when the service reports isStopped, or when it is paused on a different
            // playlist. In any other state the request is dropped, because autoPlayTrackIndex is
            // reset to -1 either way and a later reload never replays it.
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                boolean playlistDiffers = !playlist.isSamePlaylist(servicePlaylist);
                
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && playlistDiffers)))
                {
                    // Example: index three while the service is paused on another playlist plays
                    // track three. While the service plays this playlist, nothing starts, and the
                    // index is still cleared.
                    playTrack(autoPlayTrackIndex);
                }
                
                autoPlayTrackIndex = -1;
            }
            else if (playFirstPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                boolean playlistDiffers = !playlist.isSamePlaylist(servicePlaylist);
                
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && playlistDiffers)))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Neither request is pending, so nothing is left to clear.
                return;
            }
            
            playFirstPending = false;
        }
    }
    
    /**
     * Builds the listening_to text for an item. A non-empty title gets a bracketed suffix from
     * album, artist and year in that order, separated by commas, and then the URL if
     * shouldShareUrl allows it. With no title, the URL alone is used, without suffix or an extra
     * URL. With neither, the format receives an empty string.
     */
    private String buildShareText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if ((title == null) || (title.length() <= 0))
            {
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                {
                    title = item.url;
                }
                else
                {
                    title = "";
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                // Example: title Song, album A, no artist and year 1999 give Song (A, 1999). An
                // artist B alone gives Song (B), and none of the three adds no brackets.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    
                    if (hasAlbum)
                    {
                        title += album;
                    
                        if (hasArtist)
                        {
                            title += ", ";

                            title += artist;
                        }   
                    
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                    
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    
                    title += ")";
                }
                
                // A space separates the URL from any text before it.
                if (item.shouldShareUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    
                    title += item.url;
                }
            }
        }
        
        return getString(R.string.listening_to, title);
    }
    
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
    }

    /**
     * Starts playback of one row on the service. The playlist's current track moves first, even
     * when the row later proves missing. With no service nothing is sent. The intent carries the
     * index, and the start position and continue flag are reset, so playback begins from zero.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentTrack(trackIndex);
        }

        // The item is looked up through the adapter. A row the adapter cannot supply ends the call
        // after the current track has already moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        
        AudioItem item = 
                (adapter != null) ? 
                        adapter.getItem(trackIndex) 
                        : null;
        
        if (item == null)
        {
            return;
        }
        
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            
            // The action and the target class come from the service object itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, 
                    Audio596950.this, audioService.getClass());
            
            intent.putExtra("com.lorroVio.extra.TRACK_INDEX", trackIndex);
            
            startService(intent);
            // Clearing titleView makes updatePlayerControls rewrite the title from the service.
            titleView = null;
            
            // When not bound, the same play intent is used to bind, and bindRequested keeps
            // onStart from binding again meanwhile. When bound, the controls are refreshed right
            // away.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }
    
    /**
     * Shuffle and repeat modes live in this named preferences file. The list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lorroVio.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * stored preference, then shows the message if it is non-empty. The local playlist is
     * reshuffled on every switch to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the same order, it is not shuffled a second time. An
                // example is the very object adopted in onServiceConnected and just shuffled
                // above. With no local playlist, the service's list always counts as different.
                boolean differentPlaylist = 
                        (playlist != null) ? (!servicePlaylist.hasSameOrder(playlist)) : true;
                if (differentPlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * preference. The message is shown only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * The stored preference wins. With preferences available, loadShuffleModePref returns a mode,
     * so the playlist and service fallbacks only matter when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null)
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
        }
        
        return mode;
    }
    
    /**
     * Same precedence as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null)
        {
            mode = Playlist.RepeatMode.OFF;
            
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
        }
        
        return mode;
    }
    
    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException for stored text that is
     * not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeAsString = prefs.getString("REPEAT_MODE", 
                    Playlist.RepeatMode.OFF.name());
            
            mode = Playlist.RepeatMode.valueOf(modeAsString);
        }
        
        return mode;
    }
    
    /**
     * A missing key defaults to SEQUENTIAL. valueOf throws for stored text that is not a
     * ShuffleMode constant name.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeAsString = prefs.getString("PLAYLIST_MODE", 
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            
            mode = Playlist.ShuffleMode.valueOf(modeAsString);
        }
        
        return mode;
    }
    
    /**
     * Scrolls to the row stored by saveListPosition, or to the top when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Stores the first fully visible row as listIndex, or zero when no row is fully visible. With
     * a playlist it also stores the playlist's state name and current track. The state must not be
     * null here, since name() is called on it.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
        {
            index = 0;
        }
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                
                if (playlist != null)
                {
                    AudioService.State state = playlist.state;
                    editor.putString("playerState", state.name());
                    
                    // index is reused for the current track after listIndex has been written.
                    index = playlist.getCurrentTrack();
                    editor.putInt("currentTrack", index);
                }
                
                editor.commit();
            }
        }
    }
    
    /**
     * Share becomes an always-visible action with its icon, or is removed. The refresh item is
     * kept only when needRefreshAction holds, and a spinner requested earlier starts now.
     * Otherwise refreshItem is cleared, and startRefreshAnimation then only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload is given the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the radio items that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks on, and any repeat mode other than ALL_TRACKS or ONE_TRACK
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                int checkedItemId = R.id.shuffle_mode_off;
                
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkedItemId = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(checkedItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                int checkedItemId = R.id.repeat_mode_off;
                
                if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
                {
                    checkedItemId = R.id.repeat_mode_all;
                }
                else if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
                {
                    checkedItemId = R.id.repeat_mode_single;
                }
                
                item = submenu.findItem(checkedItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            // The list position is saved first, so the list can return to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();
                
                handled = true;
                break;
                
            // The service's now-playing text is used when the service has a track loaded, skipping
            // the no_track placeholder, and the current item's URL is added if allowed. Otherwise
            // the playlist's current item goes through buildShareText. Whichever path leaves the
            // text empty falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0))
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, 
                                    title);
                        }
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShareUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentTrack() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    
                    nowPlaying = buildShareText(currentItem);
                }
                
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, 
                            AppInfo.getAppName(this, themeIndex));
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                
                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, 
                            this, audioService.getClass());
                        
                    startService(intent);
                }
                handled = true;
                break;
                
            // Repeat items need a playlist to count as handled. Without one, the base class gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            // Shuffle items do not mark the event handled, so the base class also sees them and
            // its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        
        if (!handled)
        {
            boolean handledByBase = super.onOptionsItemSelected(item);
            if (handledByBase)
            {
                return true;
            }
        }
        
        return handled;
    }
    
    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist reports the
     * service's playlist as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThis = false;
        if ((audioService != null) && (playlist != null))
        {
            isThis = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        
        return isThis;
    }
    
    /**
     * Builds a row's context menu. Each item's id is the row position and its group id is the
     * action, and onContextItemSelected reads both back. Invalid rows get no menu items, and the
     * ringtone entry appears only on devices isPhone accepts.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
            int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
                
        AudioItem audioItem = playlist.getItem(position);
        
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_ID_SHOW_TRACK_INFO, position, 
                    Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled)
        {
            if (isPhone())
            {
                menu.add(GROUP_ID_SET_RINGTONE, position, Menu.NONE, 
                        R.string.audio_context_menu_ringtone);
            }
        }
        
        if (notificationMenuEnabled)
        {
            menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 
                    Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
            
        if (alarmMenuEnabled)
        {
            menu.add(GROUP_ID_SET_ALARM_SOUND, position, Menu.NONE, 
                    R.string.audio_context_menu_alarm_sound);
        }
            
        if (shareMenuEnabled)
        {
            menu.add(GROUP_ID_SHARE_MESSAGE, position, Menu.NONE, 
                    R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Group ids select the action in onContextItemSelected. The three sound types also serve as
     * permission request codes, so onRequestPermissionsResult can tell which sound to set.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE_MESSAGE = 4;
    private static final int GROUP_ID_SHOW_TRACK_INFO = 6;
    
    private static final int GROUP_ID_PLAY_ONLINE = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_PROGRESS = 18;
    private static final int GROUP_ID_DELETE_FILE = 19;
    
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. They
     * are a separate number space from the group ids.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Dispatches a context action on the row whose position is the item id. An item id of minus
     * one and unknown groups go to the base class. Every known group returns true, even when it
     * does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        int category = item.getGroupId();
        switch (category)
        {
            // Pause and stop act only when the service holds this playlist and the row is
            // the current track. Otherwise they are ignored silently.
            case GROUP_ID_PAUSE:
                if (audioService != null)
                {
                    boolean samePlaylist = false;
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        
                        samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        samePlaylist = samePlaylist && playlist.isCurrentTrack(position);
                    }
               
                    if (samePlaylist)
                    {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, 
                                this, audioService.getClass());
                        
                        startService(intent);
                    }
                }
                
                break;
                
            case GROUP_ID_PLAY_RESUME:
                playTrack(position);
                
                break;
                
            case GROUP_ID_STOP:
                if (audioService != null)
                {
                    boolean samePlaylist = false;
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        samePlaylist = samePlaylist && playlist.isCurrentTrack(position);
                    }
               
                    if (samePlaylist)
                    {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, 
                                this, audioService.getClass());
                        
                        startService(intent);
                    }
                }
                
                break;
                
            case GROUP_ID_PLAY:
                playTrack(position);

                break;
                
            case GROUP_ID_SHARE_MESSAGE:
                if (!shareMenuEnabled)
                {
                    break;
                }
                
                Intent sendIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem == null)
                    {
                        Toast.makeText(this, 
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        
                    }
                    else
                    {
                        String text = buildShareText(audioItem);
                        
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, 
                                    AppInfo.getAppName(this, themeIndex));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                
                if (sendIntent != null)
                {
                    startActivity(sendIntent);
                }
                break;
                
            // Setting a sound takes up to three steps. First comes system write-settings access
            // through requestSettingsPermission and onActivityResult, then storage permission
            // through requestRingtonePermission, then setRingtone.
            case GROUP_ID_SET_ALARM_SOUND:
                if (!alarmMenuEnabled)
                {
                    break;
                }
                
                if (!canWriteSettings())
                {
                    requestSettingsPermission(GROUP_ID_SET_ALARM_SOUND, position);
                    break;
                }
                
                requestRingtonePermission(GROUP_ID_SET_ALARM_SOUND, position);
                break;
                
            case GROUP_ID_SET_NOTIFICATION_SOUND:
                if (!notificationMenuEnabled)
                {
                    break;
                }
                
                if (!canWriteSettings())
                {
                    requestSettingsPermission(GROUP_ID_SET_NOTIFICATION_SOUND, position);
                    break;
                }
                
                requestRingtonePermission(GROUP_ID_SET_NOTIFICATION_SOUND, position);
                break;
                
            case GROUP_ID_SET_RINGTONE:
                if (!ringtoneMenuEnabled)
                {
                    break;
                }
                
                if (!canWriteSettings())
                {
                    requestSettingsPermission(GROUP_ID_SET_RINGTONE, position);
                    break;
                }
                
                requestRingtonePermission(GROUP_ID_SET_RINGTONE, position);
                break;
                
            // For the service's current track of this playlist, playback seeks to zero and the
            // cached position is reset. For other rows only the cached position is reset, which
            // needs the cache service. The list is redrawn when either happened.
            case GROUP_ID_RESET_PROGRESS:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    
                    Playlist servicePlaylist = audioService.getPlaylist();
                    
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    samePlaylist = samePlaylist && playlist.isCurrentTrack(position);
                    
                    if (samePlaylist)
                    {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                        {
                            String url = playlist.getUrl(position);
                            audioCacheService.setPlaybackPosition(url, 0);
                        }
                        
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            String url = playlist.getUrl(position);
                            audioCacheService.setPlaybackPosition(url, 0);
                            changed = true;
                        }
                    }
                    
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            // Only records the item and shows the progress dialog. onPrepareDialog starts the
            // actual lookup.
            case GROUP_ID_SHOW_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                
                break;
                
            // For a cacheable, non-live row, builds streamPI. It starts AudioService's PLAY action
            // with the row, the playlist id, the manager prefix, the title if any, and a nested
            // PendingIntent that loads the saved playlist file. The URL and streamPI go to the
            // bound cache service's download, or into a DOWNLOAD intent with AUTOPLAY set. Each
            // PendingIntent takes its own request code.
            case GROUP_ID_PLAY_ONLINE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    boolean streamAllowed = (audioItem != null) && 
                            (audioItem.isCacheable()) && 
                            (!audioItem.type.isLiveStream());
                    
                    if (streamAllowed)
                    {
                        int requestCode = RequestCodes.next();
                        
                        String title = audioItem.title;
                        
                        Intent streamIntent = new Intent("com.lorroVio.audio.action.PLAY", null, 
                                this, AudioService.class);
                        
                        streamIntent.putExtra("com.lorroVio.extra.TRACK_INDEX", position);
                        streamIntent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
                        
                        streamIntent.putExtra("com.lorroVio.extra.PLAYLIST_ID", playlist.id);
                        
                        streamIntent.putExtra("com.lorroVio.extra.PLAYLIST_MANAGER_PREFIX", Audio596950_PlaylistManager.getActionPrefix());
                        
                        if ((title != null) && (!title.isEmpty()))
                        {
                            streamIntent.putExtra("com.lorroVio.extra.TITLE", title);
                        }
                        
                        Intent playlistLoadIntent = Audio596950_PlaylistManager.createLoadIntent(this, 
                                "Audio596950_playlist.json");
                        
                        PendingIntent playlistLoadPI = 
                                PendingIntent.getService(this, RequestCodes.next(), 
                                        playlistLoadIntent, 0);
                        
                        streamIntent.putExtra("com.lorroVio.extra.PLAYLIST_LOAD_INTENT", 
                                playlistLoadPI);
                        
                        PendingIntent streamPI = PendingIntent.getService(this, 
                                requestCode, streamIntent, 0);
                        
                        // Without a PendingIntent only an error toast follows.
                        if (streamPI != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true, streamPI);
                            }
                            else
                            {
                                Intent intent = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null, 
                                        Audio596950.this.getApplicationContext(), 
                                        AudioCacheService.class);
                                
                                intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lorroVio.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorroVio.extra.AUTOPLAY_INTENT", streamPI);
                                
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, 
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                
                break;
                
            // Queues a download without autoplay, under the same cacheable, non-live rule.
            case GROUP_ID_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    boolean streamAllowed = (audioItem != null) && 
                            (audioItem.isCacheable()) && 
                            (!audioItem.type.isLiveStream());
                    
                    if (streamAllowed)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.lorroVio.AudioCache.action.DOWNLOAD", null, 
                                    Audio596950.this.getApplicationContext(), 
                                    AudioCacheService.class);
                            
                            intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.lorroVio.extra.AUTOPLAY", false);
                            
                            startService(intent);
                        }
                    }
                }
                
                break;
                
            // Cancelling needs the bound cache service, and no intent fallback is sent.
            case GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }

                break;
                
            // Deletes the row's cached file through the bound service or a DELETE intent.
            case GROUP_ID_DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.lorroVio.AudioCache.action.DELETE", null, 
                                    Audio596950.this.getApplicationContext(), 
                                    AudioCacheService.class);
                            
                            intent.putExtra("com.lorroVio.extra.FROM_URI", audioItem.url);
                            
                            startService(intent);
                        }
                    }
                }
                
                break;
                
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Second step of setting a sound. The pending pair is recorded first, because the rationale
     * dialog and onRequestPermissionsResult read it later. With storage permission granted, the
     * sound is set at once and the pair is cleared. Otherwise a rationale dialog or the system
     * prompt is shown, with the group id as request code.
     */
    private void requestRingtonePermission(int groupId, int position)
    {
        pendingPermissionRequest = groupId;
        pendingPermissionPosition = position;
        
        int selfPermission = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if (selfPermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed, not captured when the dialog is built.
                                ActivityCompat.requestPermissions(Audio596950.this, 
                                        new String[] { 
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionRequest);
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                
                showPermissionDialog(message, listener, cancelListener);
                
                return;
            }
            
            String[] permissions = new String[] { 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            
            ActivityCompat.requestPermissions(this, 
                    permissions,
                    groupId);
            return;
        }
        
        // Only the three sound groups act here. Any other group id just clears the pending pair.
        switch (groupId)
        {
            case GROUP_ID_SET_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case GROUP_ID_SET_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case GROUP_ID_SET_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }
    
    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Request codes are the GROUP_ID_SET_* values. The position comes from
     * pendingPermissionPosition, because the code only carries the type. grantResults is empty when
     * the request was interrupted, and that counts as a denial. The pending pair is cleared on
     * every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUP_ID_SET_RINGTONE:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
                
            case GROUP_ID_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
                
            case GROUP_ID_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }
    
    /**
     * First step of setting a sound. OK opens the system write-settings screen for this package
     * with request code 50 and keeps the pending pair for onActivityResult. Any other button, or a
     * cancel, clears the pair.
     */
    private void requestSettingsPermission(int groupId, int position)
    {
        pendingPermissionRequest = groupId;
        pendingPermissionPosition = position;
        
        String message = getString(R.string.write_settings_permission_request);
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorroVio"));
                        
                        Audio596950.this.startActivityForResult(intent, 50);
                        return;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }
    
    /**
     * Before Android 6.0 the write-settings right needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        
        return true;
    }
    
    /**
     * Turns a finished lookup into track-info state and shows the dialog. The pending task and
     * item are cleared at once. The rest runs on the handler's thread, after the progress dialog
     * is removed.
     */
    void fetchTrackInfo(AudioItem item, Track track)
    {
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    // Compared by identity, so only the instance Track.empty() returns counts as
                    // no metadata. track.getSongTitle must not return null, since its length is
                    // read.
                    boolean hasMetadata = 
                            (track != null) && (track != Track.empty());
                    if (hasMetadata)
                    {
                        String lf = System.getProperty("line.separator");
                        
                        String nowPlaying = track.getSongTitle();
                        
                        if (nowPlaying.length() > 0)
                        {
                            // Example: an item titled Radio with song title Tune becomes Radio, a
                            // blank line, then Tune, joined with the system line separator.
                            trackInfoTitle = item.title + lf + 
                                    lf + nowPlaying;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        
                        StringBuilder shoutcast = new StringBuilder();
                        
                        // A non-zero stream status reads as online.
                        int messageId = (track.streamStatus != 0) ? 
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        
                        shoutcast.append(getString(messageId));
                        shoutcast.append(lf);
                        
                        shoutcast.append(getString(R.string.metadata_current_listeners, 
                                track.currentListeners, track.uniqueListeners));
                        shoutcast.append(lf);
                        
                        shoutcast.append(getString(R.string.metadata_peak_listeners, 
                                track.peakListeners));
                        shoutcast.append(lf);
                        
                        shoutcast.append(getString(R.string.metadata_max_listeners, 
                                track.maxListeners));
                        shoutcast.append(lf);
                        
                        shoutcast.append(getString(R.string.metadata_bitrate, 
                                track.bitrate));
                        
                        trackInfoShoutcast = shoutcast.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every lookup that ends here.
                    trackInfoArtist = ""; 
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    
                    // New content starts at the top, and showingTrackInfo lets onPrepareDialog
                    // fill the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    
    /**
     * Ends the wait for a track-info lookup: the finished task and its item are let go, so neither
     * a cancel nor a recreation takes the lookup for a running one.
     */
    void clearTrackInfoLookup()
    {
        pendingTask = null;
        pendingItem = null;
    }
    
    /**
     * The next showDialog(DIALOG_TRACK_INFO) builds the track-info dialog afresh.
     */
    void resetTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }
    
    /**
     * The trackInfo* fields hold new content, which onPrepareDialog shows from the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }
    
    /**
     * False for a null URL. Otherwise true unless the URL equals badStatusPageUrl, so with
     * badStatusPageUrl null any non-null URL counts as new.
     */
    private boolean isNewMetadataUrl(String url)
    {
        return ((url != null) && (!url.equals(badStatusPageUrl)));
    }
    
    /**
     * Builds the two managed dialogs once. onPrepareDialog fills them on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    // Both OK and cancel clear showingTrackInfo, so
                                    // onPrepareDialog leaves a later showing untouched until
                                    // fetchTrackInfo sets the flag again.
                                    showingTrackInfo = false;
                                }
                            })
                        
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
                
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next showDialog
                // builds a fresh one. With no task running, the dialog is dismissed and nothing
                // else changes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Runs on every showing. For track info, each optional section hides its heading, divider and
     * text when its value is null or empty. For the progress dialog, it starts the lookup that
     * fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo)
                {
                    return;
                }

                if (trackInfoView == null)
                {
                    return;
                }
                
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = "";
                    
                    // A missing title shows the track_has_no_title text.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                    {
                        title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    else
                    {
                        titleText.setText(trackInfoTitle);
                    }
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }                
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }                
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }                
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }                
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descText = trackInfoView.findViewById(R.id.description_text);
                
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (descText != null)
                    {
                        descText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (descText != null)
                    {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        
                        // The scroll offset is applied only when a description is shown, and it is
                        // posted so it runs after layout.
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() 
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }                
                }
                
                break;
                
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingItem;
                
                if (item != null)
                {
                    // For live sources, metadata is fetched only for a URL that differs from
                    // badStatusPageUrl. The same URL, or a null one, shows the item's own fields
                    // through an empty Track.
                    if (item.type.isLiveStream())
                    {
                        boolean loadNeeded = isNewMetadataUrl(item.url);
                        if (loadNeeded)
                        {
                            TrackLookupCallbackImpl callback = 
                                    new TrackLookupCallbackImpl(this, item);
                            
                            TrackLoader loader = new TrackLoader(callback);
                            pendingTask = loader;
                            loader.execute(new String[] { item.url });
                        }
                        else
                        {
                            fetchTrackInfo(item, Track.empty());
                        }
                    }
                    else
                    {
                        TrackInfoCallbackImpl callback = 
                                new TrackInfoCallbackImpl(this,
                                        item);
                        
                        // Assets are read through a file descriptor. The name is prefixed by the
                        // playlist's asset folder, or by Playlist.ASSET_FOLDER when no playlist
                        // exists.
                        if (item.isAsset())
                        {
                            AssetMetadataTask loader = 
                                    new AssetMetadataTask(callback);
                            pendingTask = loader;
                            
                            try
                            {
                                AssetManager assetManager = getAssets();
                                String filename = item.url;
                                String folder = playlist != null ? playlist.assetFolder : Playlist.ASSET_FOLDER;
                                
                                // Example: folder audio and url a.mp3 open audio/a.mp3. A null or
                                // empty folder leaves the url as it is.
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    filename = folder + "/" + filename;
                                }
                                
                                AssetFileDescriptor fd = assetManager.openFd(filename);
                                
                                loader.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and ResetAndShowRunnable is posted instead of a lookup.
                                e.printStackTrace();
                                
                                pendingTask = null;
                                pendingItem = null;
                                
                                if (handler != null)
                                {
                                    handler.post(new ResetAndShowRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items are read from their URL by UrlMetadataTask.
                            UrlMetadataTask loader = new UrlMetadataTask(callback);
                            pendingTask = loader;
                            
                            loader.execute(new String[] { item.url });
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after it was cleared, ToastErrorRunnable
                    // is posted.
                    if (handler != null)
                    {
                        handler.post(new ToastErrorRunnable(this));
                    }
                }

                break;
                
            default:
                break;
        }        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, 
            Intent data)
    {
        // Request code 50 is the one requestSettingsPermission starts. The result code is not
        // read, and canWriteSettings is asked again instead. If access is granted and both pending
        // values are set, the flow moves on to the storage permission step; if not, the pending
        // pair is cleared.
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();
            
            if (canWrite)
            {
                int groupId = pendingPermissionRequest;
                int position = pendingPermissionPosition;
                
                if ((groupId != -1) && (position != -1))
                {
                    requestRingtonePermission(groupId, position);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A device without a TelephonyManager counts as a phone. Otherwise any phone type except NONE
     * does.
     */
    private boolean isPhone()
    {
        final TelephonyManager tm = 
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Last step of setting a sound. It checks, in order, that external storage is mounted, that a
     * playlist exists, that the row is valid and not a live stream, and that a ringtone goes only
     * to a phone. Then SetRingtoneService gets the item, the playlist's asset folder and the type.
     * Each failed check shows its own toast.
     */
    private void setRingtone(int position, int type)
    {
        boolean externalMounted = isExternalStorageMounted();
        if (!externalMounted)
        {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                            getRingtoneTypeName(type)), 
                            Toast.LENGTH_LONG).show();
            
            return;
        }
        
        AudioItem item = null;
        
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }
            
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, 
                                    getRingtoneTypeName(type)), 
                                    Toast.LENGTH_LONG).show();
                    
                    return;
                }
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null)
        {
            boolean toPhone = isPhone();
            if ((!toPhone) && (type == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, 
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                
                return;
            }
            
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.lorroVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.lorroVio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types have names, and any other type throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String message = "";
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return message;
    }
    
    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        
        String state = Environment.getExternalStorageState();
        if (state != null)
        {
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                mounted = true;
            }
        }
        
        return mounted;
    }
    
    /**
     * The empty body keeps the superclass version from running.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View view)
    {
        // Transport and mode clicks. Play, pause and stop reach the service only when it is bound.
        if (view == null)
        {
            return;
        }
        
        int viewId = view.getId();
        
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), 
                        null, Audio596950.this, audioService.getClass());

                // Play uses the playlist's current track, or zero without a playlist. Unlike
                // playTrack, it leaves the service's continue flag as it is.
                int trackIndex = (playlist != null) ? playlist.getCurrentTrack() : 0;
                
                intent.putExtra("com.lorroVio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lorroVio.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), 
                        null, Audio596950.this, audioService.getClass());
                
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), 
                        null, Audio596950.this, audioService.getClass());
                
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service plays this playlist, previous is sent to it. Otherwise only the
            // local cursor moves and the list redraws, and nothing is played.
            boolean same = isPlayingThisPlaylist();
            if (same)
            {
                Intent intent = new Intent(audioService.getPreviousAction(), 
                        null, Audio596950.this, audioService.getClass());
                
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            boolean same = isPlayingThisPlaylist();
            if (same)
            {
                Intent intent = new Intent(audioService.getNextAction(), 
                        null, Audio596950.this, audioService.getClass());
                
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles from OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, and each change shows a message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                    break;
                    
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    /**
     * Shows a progress view in place of the refresh icon. When the menu item does not exist yet,
     * the request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.menu_item_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Restores the icon and forgets any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        
        this.startProgressWhenReady = false;
    }
    
    // Stops the blinking of the current time and leaves it shown.
    private void stopTimeBlink()
    {
        if ((blinkHelper != null) && (timeCurrentView != null))
        {
            blinkHelper.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Starts blinkHelper, which runs the toggle that hides and shows the current time.
     */
    private void startTimeBlink()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }
    
    /**
     * Puts the progress and the current-time label back to zero, finding the seek bar first if
     * needed.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }
    
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * The path is a cache entry's file name, resolved by audioCacheService.getPath. A null or
     * empty name, or a missing cache service, gives false without touching the disk.
     */
    private boolean cacheFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getPath(path)).exists();
    }
    
    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                
                // When isSameAs reports that the service list matches the activity's current
                // playlist field, the index recovery below is skipped. Only the player state is
                // copied over.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    // A service playlist unrelated to the new one is left in place, and the
                    // service keeps it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URL. Example: the service plays b.mp3 at index four and the new
                    // list holds it at two, so two becomes current.
                    int index = servicePlaylist.getCurrentTrack();
                    
                    if ((index == -1) || (!AudioItem.same(servicePlaylist
                            .getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentTrack(index);
                    }
                }
                
                // The service's player state is copied onto the new playlist. The service then
                // takes that playlist with a zero start position.
                newPlaylist.state = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Redraws the controls from the service. The seek bar, times and title are live only when the
     * service holds this playlist. Otherwise everything resets to the idle state with the no_track
     * title.
     */
    private void updatePlayerControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            seekBar.setEnabled(true);
            
            if (audioService.isTrackLoaded())
            {
                // The seek bar's range is the track duration, so progress values are positions in
                // the same units, as formatted by TimeFormatter.
                seekBar.setMax(audioService.getDuration());
                
                // The title is rewritten from the service when titleView was dropped, when nothing
                // has been shown yet, or when the placeholder is shown.
                if ((titleView == null) || (statusText == null) || 
                        (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int seekPosition = audioService.getCurrentPosition();
                
                // A position of minus one shows as zero.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                int total = audioService.getDuration();
                if (total != -1)
                {
                    setTotalTime(TimeFormatter.format(total));
                }
                else
                {
                    setTotalTime("0:00");
                }
                
                if (audioService.isPlaying())
                {
                    // While playing, progressUpdater starts after one second and keeps
                    // rescheduling itself.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            // Only moves made by the user act. They seek when the service still plays this
            // playlist and update the time label either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    AudioService service = audioService;
                    if (fromUser && (service != null))
                    {
                        if (isPlayingThisPlaylist())
                        {
                            service.seekTo(progress);
                        }
                        
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            
            // The list is redrawn to match the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Binding callback. It takes the service from the LocalBinder's reference and marks the bind
     * as done. Then it reconciles playlists. If the service has no playlist or an empty one, it is
     * handed this screen's list. If the service holds the same playlist (isSamePlaylist), the local
     * field adopts the service's object and the adapter is pointed at it. A pending autoplay
     * request from the intent, or the play-first flag, is carried out here once, because playTrack
     * does nothing without a service.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            // The binder is cast to LocalBinder and the service is read from its serviceRef. The
            // null checks below cover a missing service.
            audioService = 
                    (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            
            updatePlayerControls();
            
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                // A paused service makes the time label blink right away, as the STATE_CHANGED
                // broadcast would.
                if (audioService.getState() == AudioService.State.Paused)
                {
                    startTimeBlink();
                }
            }
            
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // An empty or missing service playlist is replaced by this screen's playlist,
                // without starting playback.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's object makes later changes, such as shuffling, act on
                    // the playlist being played.
                    playlist = servicePlaylist;
                    
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // The intent's track index wins over the play-first flag. Both are cleared after
                // use, so a later rebind does not start playback again. As in
                // refreshPlaylistAdapter, the index never interrupts this playlist while it is
                // playing or paused.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    // Unlike the index path, the play-first path starts track zero without
                    // checking the service's state.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            
            // Indicators are redrawn from getShuffleMode and getRepeatMode.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            // Only the bound flag drops, and audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            // Takes the cache service from its binder, switches it to audio_cache.dat and calls
            // mergeAndDelete with this screen's own cache file name.
            audioCacheService = 
                    (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            
            cacheBound = true;
            
            audioCacheService.switchCache("audio_cache.dat");
            
            String sourceCacheFile = "Audio596950_cache.dat";
            
            audioCacheService.mergeAndDelete(sourceCacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };
    
    /**
     * An unknown mode is treated as SEQUENTIAL, with the plain icon and defaultColor. SHUFFLE
     * keeps the current drawable and only tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * OFF shows the plain repeat icon in defaultColor, ONE_TRACK shows the repeat-one icon in the
     * accent, and ALL_TRACKS shows the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(colorPrimary);
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * BlinkHandler runs this to flip the current-time label between visible and invisible.
     * stopTimeBlink forces it visible, because the blink may stop in the hidden phase.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() 
        {
            @Override
            public void run() 
            {
                TextView timeView = timeCurrentView;
                
                if (timeView != null)
                {
                    if (blinkVisible)
                    {
                        timeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        timeView.setVisibility(View.INVISIBLE);
                    }
                    
                    blinkVisible = !blinkVisible;
                }
            }
        });
    
    /**
     * Keeps the seek bar and current-time label in step while the service plays, running once a
     * second on the seek bar's thread. The chain ends once the service stops playing, or when the
     * service or the seek bar is gone. A position of minus one goes to the seek bar, which clamps
     * it to zero, and the label shows zero.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(Audio596950.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                }
            }
        };
    
    /**
     * Asks the manager service to load the saved playlist file, passing the given maximum age in
     * milliseconds. The answer comes back to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillisecs)
    {
        Intent loadIntent = new Intent("com.lorroVio.Audio596950.PlaylistManager.action.LOAD", null, this, 
                Audio596950_PlaylistManager.class);
        loadIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596950_playlist.json");
        loadIntent.putExtra("com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        
        startService(loadIntent);
    }
    
    /**
     * The manager is handed the playlist to write before the service starts, so it saves this
     * screen's current object, which may be null.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lorroVio.Audio596950.PlaylistManager.action.SAVE", null, this, 
                Audio596950_PlaylistManager.class);
        saveIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", "Audio596950_playlist.json");
        Audio596950_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /**
     * Pause shows only when playing and the service holds this playlist; in every other case play
     * shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if ((isPlaying) && (isPlayingThisPlaylist()))
        {
            if (playButton == null)
            {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } 
        }
        else
        {
            if (playButton == null)
            {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }
    
    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }
    
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }
    
    /**
     * statusText is recorded even when the title view is missing, so the text survives recreation
     * and later checks.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(message);
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Its
     * onReceive takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Applies service broadcasts to the controls. Everything is ignored unless the service holds
     * this playlist, which also drops every broadcast before the first binding.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            
            if ("com.lorroVio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = 
                        intent.getStringExtra("com.lorroVio.extra.STATE");
                
                // valueOf throws for a missing or unknown state name. The service must always send
                // a State constant name.
                AudioService.State state = AudioService.State.valueOf(stateText);
                
                switch (state)
                {
                    // Preparing sets the title from the service, shows the pause button and resets
                    // the position to zero before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        
                        break;
                        
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                        
                    // Paused makes the current time blink, while Playing and Preparing stop the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                        
                    // Stopped resets the seek bar and blanks the title when a real title was
                    // shown. Example: statusText Song gives an empty title, while the no_track
                    // placeholder stays.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        boolean differentTrack = 
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)));
                        if (differentTrack)
                        {
                            setTrackTitle("");
                        }
                        break;
                        
                    default:
                        break;
                }
                
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorroVio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as zero.
                    int position = 
                            intent.getIntExtra("com.lorroVio.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = 
                        intent.getStringExtra("com.lorroVio.extra.NOW_PLAYING_TEXT");
                
                // A null or empty text shows no_track. A real text is blanked when the service is
                // stopped and a real title is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null)
                    {
                        AudioService.State playerState = audioService.getState();
                        boolean news = 
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)));
                        boolean stopped = playerState == AudioService.State.Stopped;
                        
                        if ((stopped) && (news))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                
                setTrackTitle(nowPlaying);
            }
            else if (!"com.lorroVio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorroVio.broadcast.ERROR".equals(action))
            {
                String errorMessage = 
                        intent.getStringExtra("com.lorroVio.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Applies the playlist manager's results to this screen and to the service.
            String action = intent.getAction();
            
            if ("com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlistMatches is computed against the old playlist, before it is replaced. It
                // is true when a service exists and either has no playlist or holds this one.
                boolean playlistMatches = (audioService != null) && 
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio596950_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                    // The stored modes are reapplied, so a loaded file cannot override the modes
                    // chosen on this screen.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                }
                else
                {
                    // With no loaded playlist, the broadcast is ignored.
                    return;
                }

                syncServicePlaylist(playlist);
                
                refreshPlaylistAdapter();
                
                updateModeIndicators();
                
                // The loaded playlist, now carrying the current modes and the service state, is
                // written back to the file.
                savePlaylist();
                
                if (playlistMatches)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                
                updatePlayerControls();

                if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.State.Paused))
                {
                    startTimeBlink();
                }
            }
            else if ("com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist came back, so one is built from the resources.
                expandPlaylist();
            }
            else if ("com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, but no save is sent, because the expand request already
                // asked for saving after expanding. The spinner stops even when no playlist came
                // back.
                boolean playlistMatches = (audioService != null) && 
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio596950_PlaylistManager.getCurrentPlaylist();
                
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    
                    updateModeIndicators();
                    
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if (!"com.lorroVio.Audio596950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorroVio.Audio596950.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner, and load and save errors change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:     break;
                        case ERROR_SAVING:      break;
                        case ERROR_EXPANDING:   stopRefreshAnimation(); break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }
        
        /**
         * Its onReceive takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Reconciles the cache service's per-URL records with the playlist. A pinned item loses its
     * pin when offline or when its file is gone. A downloaded item is pinned if its file exists
     * and reset to NONE otherwise. A queued item is re-requested when auto-download is enabled,
     * but only if it is remote and not live. PLAYING and STREAMING marks move to the service's
     * current track only. Returns true when anything the list shows may have changed. The activity
     * is read through the activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio596950 activity;
        
        CacheSyncTask()
        {
        
        }
        
        @Override
        protected Object doInBackground(Object[] args)
        {
            // doInBackground reads the activity's playlist and services from a worker thread.
            Playlist playlist = activity.playlist;
            boolean updatedUI = false;
            
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean online = NetworkUtil.isOnline();
                boolean autoDownloadEnabled = NetworkUtil.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    boolean playlistMatches = activity.playlist
                            .isSamePlaylist(activity.audioService
                                    .getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so matches() compares each row with it.
                    AudioItem current = playlistMatches 
                            ? activity.audioService.getCurrentItem() 
                            : AudioItem.empty();
                    
                    int numTracks = activity.playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist
                                .getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        
                        String url = audioItem.url;
                        boolean currentTrack = audioItem
                                .matches(current);
                        
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(url);
                            
                            // A pin survives only while online and the cached file
                            // exists on disk.
                            if (cacheItem.pinned)
                            {
                                boolean available = online
                                        && activity.cacheFileExists(cacheItem.fileName);
                                
                                if (!available)
                                {
                                    activity.audioCacheService
                                            .setPinned(url, false);
                                    
                                    updatedUI = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                boolean available = online
                                        && activity.cacheFileExists(cacheItem.fileName);
                                if (available)
                                {
                                    activity.audioCacheService
                                            .setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService
                                            .setStatus(url,
                                                    CacheItem.Status.NONE);
                                }
                                
                                // Every downloaded item marks the list for redraw, whether it was
                                // pinned or reset.
                                updatedUI = true;
                            }
                            
                            CacheItem.Status status = cacheItem.status;
                            // Queued items are re-requested only with auto-download on, and only
                            // when they are cacheable and not live.
                            if (autoDownloadEnabled
                                    && (status == CacheItem.Status.QUEUED))
                            {
                                boolean allowed = (audioItem
                                        .isCacheable())
                                        && (!audioItem.type
                                                .isLiveStream());
                                if (allowed)
                                {
                                    activity.audioCacheService
                                            .requestDownload(
                                                    audioItem.url);
                                }
                            }
                            else if (((status == CacheItem.Status.PLAYING)
                                    || (status == CacheItem.Status.STREAMING))
                                    && (!playlistMatches || !currentTrack))
                            {
                                activity.audioCacheService
                                        .setStatus(url,
                                                CacheItem.Status.STOPPED);
                                updatedUI = true;
                            }
                        }
                        
                        // The current track gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused. In any other state it is skipped without
                        // marking the list.
                        if (playlistMatches && currentTrack)
                        {
                            if (activity.audioService
                                    .isPlaying())
                            {
                                boolean streaming = activity.audioService
                                        .isStreaming();
                                if (streaming)
                                {
                                    activity.audioCacheService
                                            .setStatus(url,
                                                    CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService
                                            .setStatus(url,
                                                    CacheItem.Status.PLAYING);
                                }
                            }
                            else
                            {
                                if (!activity.audioService
                                        .isPaused())
                                {
                                    continue;
                                }
                                
                                activity.audioCacheService
                                        .setStatus(url,
                                                CacheItem.Status.PAUSED);
                            }
                            
                            updatedUI = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only pins and downloads are reconciled, and only changed
                    // items mark the list.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist
                                .getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        
                        String url = audioItem.url;
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(url);
                            if (cacheItem.pinned)
                            {
                                boolean available = online
                                        && activity.cacheFileExists(cacheItem.fileName);
                                if (available)
                                {
                                    continue;
                                }
                                
                                activity.audioCacheService
                                        .setPinned(url, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                
                                boolean available = online
                                        && activity.cacheFileExists(cacheItem.fileName);
                                if (available)
                                {
                                    activity.audioCacheService
                                            .setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService
                                            .setStatus(url,
                                                    CacheItem.Status.NONE);
                                }
                            }
                            
                            updatedUI = true;
                        }
                    }
                }
            }
            
            return updatedUI;
        }
        
        @Override
        protected void onCancelled()
        {
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            if (isCancelled())
            {
                return;
            }
            
            // The result is the Boolean from doInBackground, and the adapter is redrawn only when
            // something changed.
            boolean updated = ((Boolean) result);
            RecyclerView list = activity.recyclerView;
            
            if ((updated) && (list != null))
            {
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
