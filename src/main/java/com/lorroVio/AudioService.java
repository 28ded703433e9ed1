package com.lorroVio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: asset tracks from the playlist's asset
 * folder, the others from their URL. Screens bind it (START) to read its state and send it
 * PLAY (TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS; it reports through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows an
 * ongoing notification that opens the playlist's screen.
 * <p>
 * A PLAY sent after a download may find the service without that playlist: it then carries a
 * PLAYLIST_LOAD_INTENT (the manager's LOAD), PLAYLIST_ID and PLAYLIST_MANAGER_PREFIX; the service
 * starts the load and plays the index once the manager broadcasts PLAYLIST_LOADED for that id.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state; its name travels in the STATE extra of STATE_CHANGED.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.lorroVio.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lorroVio.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lorroVio.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.lorroVio.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.lorroVio.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.lorroVio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.lorroVio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lorroVio.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorroVio.extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /** The playlist a manager loaded last; PLAY after a download waits for it. */
    private static volatile Playlist loadedPlaylist;

    /** Start offset in ms for the next track that is prepared; it is used once. */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean trackLoaded;
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver loadReceiver;

    /**
     * Called by a playlist manager with the playlist it has just expanded; that playlist reaches
     * the service through the screen, so there is nothing to do here.
     */
    public static void playlistExpanded(Playlist expanded) {
    }

    /**
     * Called by a playlist manager after it loaded a saved playlist; a PLAY waiting for that
     * playlist takes it when the manager's PLAYLIST_LOADED arrives.
     */
    public static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if(ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if(ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if(ACTION_STOP.equals(action)) {
            stop();
        }
        else if(ACTION_NEXT.equals(action)) {
            if(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentTrack());
            }
        }
        else if(ACTION_PREVIOUS.equals(action)) {
            if(playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentTrack());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if(loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        if(player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist (null for none) without starting playback.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if(playlist != null) {
            playlist.state = state;
        }
    }

    /**
     * The screens pass false: a track played again after a stop starts at startPosition, as every
     * track here does (a paused one resumes where it paused), so there is nothing to keep.
     */
    public void setContinuePlayback(boolean continuePlayback) {
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing from the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    /**
     * A track is prepared, so its duration and position are known.
     */
    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if(trackLoaded) {
            player.seekTo(position);
            sendPositionChanged(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The current track's title (its url when it has none), or null with no track.
     */
    public String getNowPlayingText() {
        if(currentItem == null || state == State.Stopped) {
            return null;
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if(loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            loadAndPlay(loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), playlistId, index);
            return;
        }
        if(playlist == null) {
            return;
        }
        if(index == -1) {
            index = Math.max(playlist.getCurrentTrack(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if(state == State.Paused && item != null && item == currentItem) {
            player.start();
            setState(State.Playing);
            return;
        }
        playTrack(index);
    }

    /**
     * Starts the manager's LOAD and plays the index once PLAYLIST_LOADED names the playlist; the
     * manager's PLAYLIST_NOT_LOADED or ERROR ends the wait with an error.
     */
    private void loadAndPlay(PendingIntent loadIntent, String managerPrefix, final String playlistId,
                             final int index) {
        if(loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        final String loadedAction = managerPrefix + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(!loadedAction.equals(intent.getAction())) {
                    loadFailed();
                    return;
                }
                Playlist loaded = loadedPlaylist;
                String loadedId = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID");
                if(loaded == null || loadedId == null || !loadedId.equals(loaded.id)
                        || (playlistId != null && !playlistId.equals(loadedId))) {
                    return;
                }
                broadcaster.unregisterReceiver(this);
                loadReceiver = null;
                setPlaylist(loaded);
                playTrack(index);
            }
        };
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        }
        catch(PendingIntent.CanceledException e) {
            loadFailed();
        }
    }

    private void loadFailed() {
        broadcaster.unregisterReceiver(loadReceiver);
        loadReceiver = null;
        sendError(getString(R.string.audio_error_playlist_not_loaded));
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if(item == null) {
            return;
        }
        playlist.setCurrentTrack(index);
        currentItem = item;
        trackLoaded = false;
        if(player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        try {
            if(item.isAsset()) {
                String fileName = item.url;
                if(playlist.assetFolder != null && !"".equals(playlist.assetFolder)) {
                    fileName = playlist.assetFolder + "/" + fileName;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else {
                player.setDataSource(item.url);
            }
        }
        catch(IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
            return;
        }
        sendBroadcast("com.lorroVio.broadcast.TRACK_CHANGED");
        setState(State.Preparing);
        sendNowPlayingText();
        startForeground(R.id.audio_playback_notification, buildNotification());
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        if(startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * The next track in play order follows; repeat-one plays the same track again, and at the end
     * of the list playback stops unless all tracks repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if(playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentTrack());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed();
        return true;
    }

    private void failed() {
        AudioItem item = currentItem;
        stop();
        sendError(getString(R.string.audio_error_cannot_play, item.title != null ? item.title : item.url));
    }

    private void pause() {
        if(state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        if(player != null) {
            player.reset();
        }
        trackLoaded = false;
        setState(State.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    private void setState(State newState) {
        state = newState;
        if(playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast("com.lorroVio.broadcast.STATE_CHANGED");
        intent.putExtra("com.lorroVio.extra.STATE", newState.name());
        broadcaster.sendBroadcast(intent);
        if(newState == State.Paused || newState == State.Playing) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, buildNotification());
        }
    }

    /**
     * The ongoing notification: the track's title, opening the playlist's screen.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if(playlist != null && playlist.activityName != null) {
            Intent screen = new Intent().setClassName(this, playlist.activityName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(String action) {
        broadcaster.sendBroadcast(newBroadcast(action));
    }

    private void sendNowPlayingText() {
        String text = getNowPlayingText();
        Intent intent = newBroadcast("com.lorroVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.lorroVio.extra.NOW_PLAYING_TEXT", text != null ? text : "");
        broadcaster.sendBroadcast(intent);
    }

    private void sendPositionChanged(int position) {
        Intent intent = newBroadcast("com.lorroVio.broadcast.POSITION_CHANGED");
        intent.putExtra("com.lorroVio.extra.SEEK_POSITION", position);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast("com.lorroVio.broadcast.ERROR");
        intent.putExtra("com.lorroVio.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
