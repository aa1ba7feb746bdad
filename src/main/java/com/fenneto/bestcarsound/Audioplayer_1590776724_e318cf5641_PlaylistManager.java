/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a playlist
 * file and rejects it if too old, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Every status change
 * passes through setStatus, which also stores it in shared preferences so the static helpers can
 * read it without an instance. CANCEL is acted on in onStartCommand by marking the active loader
 * and expander cancelled.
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

public class Audioplayer_1590776724_e318cf5641_PlaylistManager extends IntentService {
    
    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL is also checked in onStartCommand so it
     * reaches work already running instead of waiting in the queue.
     */
    private static final String ACTION_LOAD =
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE =
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_ACTION_ERROR = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    
    /**
     * Shared start of every ACTION_ and BROADCAST_ACTION_ string above, returned by
     * getActionPrefix; the EXTRA_ keys use a different prefix and do not match it.
     */
    private static final String ACTION_PREFIX = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager."; //$NON-NLS-1$
    		
    private static final String EXTRA_FILENAME =
            "com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.fenneto.bestcarsound.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID =
            "com.fenneto.bestcarsound.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenneto.bestcarsound.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenneto.bestcarsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.fenneto.bestcarsound.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_STATUS =
            "com.fenneto.bestcarsound.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.fenneto.bestcarsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenneto.bestcarsound.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    
    // Filename for shared preferences file
    private static final String PREFS_NAME = 
    		"com.fenneto.bestcarsound.Audioplayer_1590776724_e318cf5641.PlaylistManager"; //$NON-NLS-1$
    
    /**
     * Preference key holding the PlaylistStatus name written by writeStatus and read by
     * readStatus.
     */
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
    
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms; used only when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 24L * 3600000L; // 24 hours
    
    /**
     * Default for the four resource-id extras of EXPAND when the sender leaves one out.
     */
    private static final int NO_RES_ID = 0;
    
    /**
     * Static, so the playlist outlives each service instance and is shared with package code
     * through the accessors below; this class replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a CANCEL intent and never cleared, so a later LOAD or EXPAND handled by this same
     * instance is reported as cancelled once it gets past its input checks.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Obtained in onCreate, which runs before any onHandleIntent call, so every broadcast helper
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    static /*package*/ void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist
    
    static /*package*/ Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    } // getActionPrefix
    
    public Audioplayer_1590776724_e318cf5641_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Audioplayer_1590776724_e318cf5641_PlaylistManager"); //$NON-NLS-1$
    } // PlaylistManager

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate
    
    @Override
    public void onDestroy() {
        // A playlist that is being saved is left to finish; 
        // loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    // Cancelling the loader means setting its state field to CANCELLED directly.
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                } // if
            } // if
        } // if
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            } // if
        } // if
        super.onDestroy();
    } // onDestroy

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, so a CANCEL reaches the loader or
    	// expander of the intent currently in onHandleIntent instead of waiting behind it.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		} // if
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		} // if
			stopSelf();
    	} // if
    	// The CANCEL intent is still handed to super, so it is queued and later reaches
    	// onHandleIntent, where its branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
    
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole
                // attempt, including the file read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = 
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 
                                DEFAULT_MAX_AGE_MILLIS);
                // A missing or empty filename ends as ERROR_LOADING; broadcastError adds the
                // filename extra only when it is not null, so an empty string is still sent.
                if ((filename == null) || "".equals(filename)) { //$NON-NLS-1$
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                } // if
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three cancel signals counts, including an expander left cancelled by an
                // earlier EXPAND in this instance; status then becomes CANCELLED_LOADING even when
                // loadPlaylist returned a playlist, which is then not made current.
                if (cancelled || 
                		(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                } // if
                if (playlist != null) {
                    if (playlist != null) {
                        // The current playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees the new one; status stays FRESH
                        // as set in loadPlaylist.
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    return;
                } // if
                // Issue a broadcast indicating the playlist was not loaded.
                // The status field contains the reason.
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This holds the name set by loadPlaylist. If the loader is cancelled without
                // throwing, no new status is set and this is LOADING.
                notifyIntent.putExtra(EXTRA_STATUS, status.name());
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notifyIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever LOAD or EXPAND last made current; with none, it
                // ends as ERROR_EXPANDING with neither filename nor ID in the broadcast.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } // if
                // The source ID is kept for the error and cancel broadcasts further down.
                final String expandedPlaylistId = sourcePlaylist.id;
                // A missing resource-id extra yields NO_RES_ID, which is passed to getStringArray
                // unchanged.
                final int fileNamesResId = 
                    intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 
                        NO_RES_ID);
                final int titlesResId =
                    intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        NO_RES_ID);
                final int descriptionsResId =
                    intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        NO_RES_ID);
                final int trackTypesResId =
    	            intent.getIntExtra(
    	            	EXTRA_TRACK_TYPES_RES_ID,
    	            	NO_RES_ID);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when EXTRA_SAVE_AFTER_EXPANDING is true and the filename is
                // not empty; a null filename passes this test, and savePlaylist then ends with
                // ERROR_SAVING.
                final boolean needToSave =
                		(!"".equals(filename)) && //$NON-NLS-1$
                		intent.getBooleanExtra(
                				EXTRA_SAVE_AFTER_EXPANDING, 
                				false);
                Playlist playlist;
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
    	       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	       		broadcastError(null, sourcePlaylist.id);
            		playlist = null;
            		return;
    	       	} else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                    	// Storing the new expander in the field lets onStartCommand and onDestroy
                    	// cancel it while expand runs.
                    	playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    	if (playlistExpander != null) {
	                        String [] filenames = 
	                            resources.getStringArray(fileNamesResId);
	                        String [] titles = 
	                            resources.getStringArray(titlesResId);
	                        String [] descriptions = 
	                            resources.getStringArray(descriptionsResId);
	                        String [] trackTypes =
	                        	resources.getStringArray(trackTypesResId);
	                        // Carry the playback state over to the expanded playlist.
	                        playlistExpander.currentIndex = sourcePlaylist.currentIndex;
	                        playlistExpander.shuffle = sourcePlaylist.shuffle;
	                        playlistExpander.repeat = sourcePlaylist.repeat;
	                        playlistExpander.position = sourcePlaylist.position;
                        	// The four arrays go in as filenames, titles, descriptions, track
                        	// types; a null result leads to ERROR_EXPANDING below.
                        	playlist = playlistExpander.expand(filenames, titles, 
                                descriptions, trackTypes).getResult();
                    	} else {
                    		playlist = null;
                    	} // if
                    } else {
                        playlist = null;
                    } // if
                } else {
                    playlist = null;
                } // if
	            // I need to check again in case the user 
	            // canceled the process while the playlist 
	            // was expanding.
	            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, expandedPlaylistId);
	            	return;
	            } // if
 
	            if (playlist != null) {
                    // On success the order is status, AudioService, current playlist, broadcast,
                    // then the optional save, so a save makes the final status SAVED or
                    // ERROR_SAVING and sends a second broadcast after the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist. This happens before the
                    // broadcast and before the current playlist changes.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                    	Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    } // if
                    if (needToSave) {
                    	savePlaylist(playlist, filename);
                    } // if
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The error carries the source playlist's ID 
                    // instead of a filename.
                    broadcastError(null, expandedPlaylistId);
                } // if
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist or no
                // usable filename the save ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            } // if
        } // if
    } // onHandleIntent
    
    /**
     * Returns a playlist only if the load finished, was not cancelled and is young enough.
     * Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged if
     * the load was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per load, kept in the field so CANCEL and onDestroy can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Check to see if the playlist is too old.
                    // If the max age is zero, it means
                    // that we don't care how old a playlist is.
                    // It's always OK.
                    long age = now - playlistLoader.timestamp;
                    // Example: with the 24-hour default of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the result is STALE with
                    // a null playlist; a timestamp after now gives a negative age, also STALE. A
                    // maxAgeMillis of zero or less skips the test.
                    if ((maxAgeMillis > 0) &&
                            ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist that is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } // if
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // if
            } catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // try
        } // if
        return playlist;
    } // loadPlaylist

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast that carries the filename when it is not null.
        if ((playlist != null) && (filename != null) && 
        		!"".equals(filename)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist replaces any loading loader in the field;
            // onDestroy leaves it running while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } // if
            try {
	            playlistLoader.save(this, filename);
                // Success sets SAVED and broadcasts the filename, and the return skips the error
                // tail below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
	            return;
            } catch (IOException iox) {
                // An IOException from save falls through to ERROR_SAVING and the error broadcast.
                iox.printStackTrace();
            } // try
        } // if
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist

    private void setStatus(PlaylistStatus status) {
    	// The field feeds the broadcasts sent by this instance; the preference copy feeds the
    	// static readers, which have no instance.
    	this.status = status;
    	writeStatus(PREF_STATUS, status);
    } // setStatus
    
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = 
            this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor mPrivateEditor = settings.edit();
            if (mPrivateEditor != null) {
                mPrivateEditor.putString(
                    name, 
                    status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                mPrivateEditor.commit();
            } // if
        } // if
    } // writeStatus
    
    static /*package*/ 
    PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                // A stored string that names no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                return PlaylistStatus.valueOf(settings.getString(
                    PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
            } // if
        } // if
        return status;
    } // readStatus
    
    /**
     * Checks the status to see if the playlist manager is expanding a playlist.
     * @param contextWrapper - context used to read the stored status.
     * @return True if the playlist manager is expanding a playlist. False if
     * not. 
     */
    static /*package*/ 
    boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, which keeps its last value after the service stops, not the
        // status field of a running instance.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    } // isExpanding
    
    static /*package*/
    boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    } // isLoadingOrExpanding
    
    static /*package*/ 
    boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    } // isSavingOrExpanding
    
        /**
         * Creates an intent for loading a playlist, with no age limit.
         * 
         * @param context - needed for the intent constructor
         * @param filename - filename of the playlist we're loading
         * @return - the intent
         */
        static /*package*/ 
        Intent createLoadIntent(
                final Context context, 
                final String filename) {
            // The explicit component class makes the intent start this service directly.
            Intent intent = new Intent(
                    ACTION_LOAD, 
                    null, 
                    context,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // 0L makes the maxAgeMillis > 0 test in loadPlaylist false, so any timestamp is
            // accepted instead of the 24-hour default used when the extra is absent.
            intent.putExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    0L);
            return intent;
        } // createLoadIntent
        
        private void broadcastSaved(String filename) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notifyIntent);
        } // broadcastSaved
        
        private void broadcastError(
                String filename, 
                String playlistID) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_ACTION_ERROR);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status field's current name is always included; callers pass a filename for load
            // and save failures and the source playlist ID for expand failures, and null values
            // are left out.
            notifyIntent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
            } // if
            if (playlistID != null) {
                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
            } // if
            broadcastManager.sendBroadcast(notifyIntent);
        } // broadcastError

} // PlaylistManager
