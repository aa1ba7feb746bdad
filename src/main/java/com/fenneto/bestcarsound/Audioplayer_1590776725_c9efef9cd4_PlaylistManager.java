/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist from string-array resources, and saving it back to a file, chosen by the intent
 * action in onHandleIntent. Loading and saving go through a Playlist.PlaylistLoader and expansion
 * through a Playlist.PlaylistExpander, both held in fields so a cancel request can reach them.
 * Each status change passes through setStatus, which also writes the status name to
 * SharedPreferences so other components can query it through the static getStatus helpers. Results
 * go out as local broadcasts and AudioService callbacks, and the latest loaded or expanded
 * playlist is kept in a static field.
 */
package com.fenneto.bestcarsound;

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
 * Handles I/O with playlist files.
 */
public class Audioplayer_1590776725_c9efef9cd4_PlaylistManager extends IntentService {

	
	/**
	 * Shared prefix of every intent action and broadcast action below; getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX = "com.fenneto.bestcarsound.Audioplayer_1590776725_c9efef9cd4.PlaylistManager.";
	
	// Intent actions
	private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions.
	private static final String BROADCAST_PLAYLIST_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =  ACTION_PREFIX + "broadcast.ERROR";
	
	// Preferences keys.
	private static final String PREFS_NAME = "com.fenneto.bestcarsound.Audioplayer_1590776725_c9efef9cd4.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Intent extras.
	private static final String EXTRA_FILENAME = "com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by ACTION_LOAD; if absent the default is one day, while createLoadIntent puts 0,
	 * which makes loadPlaylist skip the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenneto.bestcarsound.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ids of the four string arrays read by ACTION_EXPAND; a missing extra yields id 0,
	 * which is passed straight to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenneto.bestcarsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries the status name in PLAYLIST_NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.fenneto.bestcarsound.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; set after a successful load or expansion and
	 * read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	
	public Audioplayer_1590776725_c9efef9cd4_PlaylistManager() {
		super("Audioplayer_1590776725_c9efef9cd4_PlaylistManager");
	}

	/**
	 * Set the playlist object.
	 */
    static void setLoadedPlaylist (Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
	 * Get the loaded playlist object.
	 */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
	/**
	 * BEGIN LIFECYCLE METHODS
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager being set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// Stop loading unless saving, and stop any expanding.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// The loader field is also replaced by savePlaylist, so a loader that is saving is
				// spared only when the status is SAVING.
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another intent is still being handled; the cancel intent is still passed to
		// super and later ignored by onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			// Stop any active expander or loader.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the specified playlist file.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && ( ! "".equals(filename))) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before the cancel is discarded; an expander left from an
					// earlier expansion is checked as well.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast goes out, so a
							// receiver calling getLoadedPlaylist gets p.
							loadedPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason for the failure: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Snapshot of the static field, so this branch works on one playlist even if
				// setLoadedPlaylist runs meanwhile.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (( ! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null){
						// Expand from the string-array resources.
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The constructor takes only id and title, so the playback
								// state is copied over by hand.
								expander.currentIndex = sourcePlaylist.currentIndex;
								expander.shuffle = sourcePlaylist.shuffle;
								expander.repeat = sourcePlaylist.repeat;
								expander.position = sourcePlaylist.position;
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).getResult();
							}
						}
					}
					
					// A cancelled expander is reported as CANCELLED_EXPANDING even if it produced
					// a result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// AudioService, the static field and the broadcast all get the expanded
						// playlist.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the service that the playlist has been expanded.
						AudioService.onPlaylistExpanded(playlist);
						// Notify listeners that the playlist has been expanded.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save the playlist, if requested.
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
							// save the persisted status no longer reads EXPANDED.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null loadedPlaylist or a missing or empty filename ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Loads and returns the contents of the specified playlist file,
	 * or null if the file can't be loaded or is older than
	 * <code>maxAgeMillisecs</code> milliseconds.  Pass
	 * <code>maxAgeMillisecs</code> <= 0 to skip the freshness
	 * comparison.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading adds to the age. Example:
				// maxAgeMillisecs 86400000 and a stored timestamp 90000000 ms before this one
				// gives age 90000000, which exceeds the limit, so the status becomes STALE and
				// null is returned.
				final long timeStampMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load that did not fail leaves the status at LOADING and returns
				// null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = timeStampMillisecs - loader.timestamp;

					// A negative age, meaning a stored timestamp later than now, counts as stale
					// unless the check is skipped with maxAgeMillisecs <= 0.
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the service that the playlist has been loaded.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	/**
	 * Replaces the loader field with one wrapping the playlist, writes it, and reports SAVED with
	 * a saved broadcast, or ERROR_SAVING with an error broadcast on invalid input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && ( ! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Something was null or empty or the IOException was caught.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step; the broadcasts read the field,
	 * the static helpers read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, this.status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,  value.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// to its next step.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored string matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reads the persisted status, so it reports the last value set by the service even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true for SAVING or EXPANDING; every other status, UNKNOWN included, gives false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
			Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590776725_c9efef9cd4_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the status name held at call time, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the prefix for building the full action and broadcast names listed above.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
