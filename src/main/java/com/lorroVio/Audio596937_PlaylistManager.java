/*
 * Runs playlist work requested by intents on the IntentService worker thread: loading a playlist
 * from a file, expanding the current playlist with tracks from string-array resources, and saving
 * a playlist to a file. Results go out as local broadcasts, and a successful load or expansion
 * replaces the static current playlist, which later EXPAND and SAVE requests read. Every status
 * change is kept in a volatile field and also written to shared preferences, so other components
 * can query it through the static helpers. A CANCEL intent is handled early on the main thread in
 * onStartCommand, which sets flags and cancels the loader or expander that the worker thread
 * checks once its step ends.
 */
package com.lorroVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands a playlist. Also saves an expanded playlist to a file.
 * 
 * IntentService does all of its processing in a background thread,
 * and so its event handler methods run in the background also,
 * so make sure that any classes referenced here are thread-safe!
 */
public class Audio596937_PlaylistManager extends IntentService {
	
	
	////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Available for cancelling loading or expanding */
	private volatile boolean cancelled;
	
	/** Available for cancelling loading */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Available for cancelling expanding */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Obtained in onCreate, which runs before any intent is handled, and used for every broadcast,
	 * so results stay inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; set by a successful load or expansion, or
	 * through setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	////////////////////////////////////////////////////////////////////////////
	
	public Audio596937_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio596937_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled when the service is destroyed,
		// except while SAVING, because savePlaylist reuses the playlistLoader field to write the
		// file.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// An unfinished expander is cancelled whatever the status is.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker thread is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handle the cancel right away by setting the appropriate cancelled flags
		final String action = (intent != null) ? intent.getAction() : null;
		if ("com.lorroVio.Audio596937.PlaylistManager.action.CANCEL".equals(action)) {
			// Only ever set to true, so it stays set for the rest of this service instance.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any pending loader or
			// expander.
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, but it reaches the CANCEL branch in
		// onHandleIntent, which does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Do actions requested by intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("com.lorroVio.Audio596937.PlaylistManager.action.LOAD".equals(action)) {
				// Start loading the playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME");
				// A missing extra means a maximum age of one day; createLoadIntent passes 0, which
				// loadPlaylist treats as accepting any age.
				final long maxCacheAgeMilliSecs = intent.getLongExtra(
						"com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				// A null filename gives an error broadcast with no FILENAME extra, because
				// broadcastError skips null values.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxCacheAgeMilliSecs);
				
				// Checked after loading, so a cancel that arrived during the load turns even a
				// loaded playlist into CANCELLED_LOADING.
				if (cancelled 
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())
				   ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The loaded, unexpanded playlist becomes the base that a later EXPAND or SAVE
					// works on.
					currentPlaylist = playlist;
					
					broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.STATUS", status.name());  
					broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if ("com.lorroVio.Audio596937.PlaylistManager.action.EXPAND".equals(action)) {
				// Start expanding the playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// Do nothing if there is no current playlist to expand upon.
				final Playlist unexpandedPlaylist = currentPlaylist;
				// Expanding needs a playlist from an earlier successful load or from
				// setCurrentPlaylist.
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				// The id is taken before expanding so that every error broadcast below can name
				// the playlist.
				final String playlistToExpandId = unexpandedPlaylist.id;
				final int filesRsrcId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.FILES_RES_ID", 0);  
				final int titlesRsrcId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.TITLES_RES_ID", 0); 
				final int descriptionsRsrcId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
				final int trackTypesRsrcId = intent.getIntExtra("com.lorroVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean isToBeSaved = (
						              !"".equals(filename) 
									  && intent.getBooleanExtra("com.lorroVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
									 );
		
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before the tracks are added so that onStartCommand
						// or onDestroy can cancel it in the middle of the build.
						playlistExpander = 
							new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title
								);
						final String[] filenames = resources.getStringArray(filesRsrcId);
						final String[] titles = resources.getStringArray(titlesRsrcId);
						final String[] descriptions = resources.getStringArray(descriptionsRsrcId);
						final String[] trackTypes = resources.getStringArray(trackTypesRsrcId);
						// Carry the settings of the unexpanded playlist over to the expander
						playlistExpander.author = unexpandedPlaylist.author;
						playlistExpander.description = unexpandedPlaylist.description;
						playlistExpander.coverImage = unexpandedPlaylist.coverImage;
						playlistExpander.genre = unexpandedPlaylist.genre;
						playlistExpander.activityName = unexpandedPlaylist.activityName;
						expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
				
				// Cancellation is checked first, so a cancel during the build wins even if build
				// returned a playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else if (expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);					
					AudioService.playlistExpanded(expandedPlaylist);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the unexpanded one, so a later SAVE writes
					// the expanded version.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// Saving runs after the expanded broadcast on the same thread and sets its own
					// status and broadcast.
					if (isToBeSaved) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
				
			} else if ("com.lorroVio.Audio596937.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);

				// No cancel check here; a null current playlist or a null or empty filename ends
				// in ERROR_SAVING.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.lorroVio.PlaylistManager.extra.FILENAME")
						);
				
			} else if ("com.lorroVio.Audio596937.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns a playlist only when the loader was not cancelled, did not fail and has a timestamp
	 * within the age limit; otherwise returns null with the status saying why.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeMilliSecs) {
		Playlist playlist = null;
		// A new loader is put in the field before loading so a CANCEL or onDestroy can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the age is measured from the time of the request.
			final long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// With a one-day limit of 86,400,000 ms and a timestamp two days old, the age is
				// 172,800,000 ms, which is over the limit, so the status becomes STALE and null is
				// returned; a negative age, from a timestamp after now, is also stale.
				final long cacheAgeMilliSecs = now - playlistLoader.timestamp;

				// A maxCacheAgeMilliSecs of 0 or less means that any age is accepted.
				if ((maxCacheAgeMilliSecs > 0L) 
					&& (cacheAgeMilliSecs < 0L 
							|| cacheAgeMilliSecs > maxCacheAgeMilliSecs)
					) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded, unexpanded playlist to the audio service
					AudioService.playlistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Save the expanded playlist to a file
	 * 
	 * @param playlistToSave
	 * @param filename
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null)
				&& (filename != null)
				&& (!"".equals(filename))
			) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the playlistLoader field with a loader wrapping the playlist; onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Only a successful write returns here; every other path falls through to the
				// error report.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance, and the persisted copy serves getStatus in other components.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		// Persisted so that other components can query the status.
		saveStatus("STATUS", value);
	}


	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPreferences 
			= getSharedPreferences("com.lorroVio.Audio596937.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is readable through getStatus as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * All action and broadcast strings used here begin with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorroVio.Audio596937.PlaylistManager.";
	}
	
	/**
	 * Gives UNKNOWN until a status has been written; the stored value stays in the preferences
	 * file after the service stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences
			= context.getSharedPreferences("com.lorroVio.Audio596937.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) 
				&& sharedPreferences.contains("STATUS")
			) {
			value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while the last persisted status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) 
					|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while the last persisted status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) 
					|| (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(
			Context context,
			String filename
			) {
		// The explicit component makes the intent reach this service, with LOAD as its action.
		final Intent intent = new Intent(
				"com.lorroVio.Audio596937.PlaylistManager.action.LOAD",
				null,
				context,					 
				Audio596937_PlaylistManager.class
				);
		intent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 means a cached playlist of any age is accepted.
		intent.putExtra(
				"com.lorroVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		
		return intent;
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Broadcast intents
	//////////////////////////////////////////////////////////////////////////////////////////////

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorroVio.Audio596937.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the failing status before calling this;
		// filename and id are added only when non-null.
		broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.lorroVio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
