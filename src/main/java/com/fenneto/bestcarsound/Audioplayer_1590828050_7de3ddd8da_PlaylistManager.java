/*
 * Runs playlist work (load, expand, save) one intent at a time on the IntentService worker thread,
 * around a single static current playlist that LOAD and EXPAND replace and SAVE writes out. Each
 * outcome is reported as a local broadcast whose EXTRA_STATUS is the in-memory status, and every
 * status change is also stored in shared preferences, so other components can read it through the
 * static getStatus, isBusy and isWorking without binding. CANCEL is acted on in onStartCommand on
 * the main thread, which sets volatile flags and marks the running loader or expander; the worker
 * checks these after it loads and before and after it expands. EXPAND works on whatever playlist
 * an earlier LOAD or setCurrentPlaylist left, so it must follow one of them.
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

public class Audioplayer_1590828050_7de3ddd8da_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast goes through it, so it is ready before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These three fields are written by onStartCommand and onDestroy on the main thread and read
     * by the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; SAVE and EXPAND act on whatever was last
     * stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value persisted by setStatus; sendErrorBroadcast and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private static final String ACTION_PREFIX =
            "com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.fenneto.bestcarsound.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.PlaylistManager";
    private static final String ACTION_LOAD =
            ACTION_PREFIX +"action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX +"action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX +"action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX +"action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX+"broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX+"extra.STATUS";

    private static final String PREFS_KEY_STATUS = "STATUS";

    public Audioplayer_1590828050_7de3ddd8da_PlaylistManager()
    {
        super("Audioplayer_1590828050_7de3ddd8da_PlaylistManager" );
    }

    static void setCurrentPlaylist(Playlist playlist)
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

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Interrupt a running loader unless a save is in progress;
        // a running expander is always interrupted.
        if (PlaylistStatus.SAVING != status
                && null != loader
                && (loader.isLoading()
                || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (null != expander
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is queued, so a CANCEL takes effect at once instead of waiting
        // behind a LOAD or EXPAND that is still running. The cancelled flag stays set for the rest
        // of this instance's life.
        if (null != intent
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super below and queued, but onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent; createLoadIntent always passes 0,
            // which turns the age check in loadPlaylist off.
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
            // A missing or empty filename is reported as ERROR_LOADING; the error broadcast then
            // carries no filename extra when it was null.
            if (null == filename ||
                    "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);

            // A cancel may arrive while loadPlaylist runs, so all three signals are checked after
            // it returns. If one is set, CANCELLED_LOADING replaces any FRESH status loadPlaylist
            // recorded, even though AudioService has already been told of the playlist.
            if (!cancelled
                    && (null == loader || !loader.isCancelled())
                    && (null == expander || !expander.isCancelled()))
            {
                if (null != playlist) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers can fetch it with getCurrentPlaylist.
                        Audioplayer_1590828050_7de3ddd8da_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist() left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean savePlaylist = false;
            String oldPlaylistId = null;
            Playlist expandedPlaylist = null;
            Playlist currentPlaylist =
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager.getCurrentPlaylist();
            if (null == currentPlaylist) {
                // Nothing has been loaded that could be expanded.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            } else {
                oldPlaylistId = currentPlaylist.id;
                // All four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an id such as the default 0.
                int stringArrayFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int stringArrayTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int stringArrayDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int stringArrayTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty filename enables saving. A null filename passes this test, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals(savePlaylistFilename)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Cancellation is checked here before expanding; the early return skips the
                // outcome handling below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                } else if (null != currentPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // Kept in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs.
                        expander =
                                new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.title);
                        if (null != expander) {
                            String[] files = resources.getStringArray(stringArrayFilesResId);
                            String[] titles = resources.getStringArray(stringArrayTitlesResId);
                            String[] descriptions = resources.getStringArray(stringArrayDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(stringArrayTrackTypesResId);
                            // The expanded playlist takes its playback state (track, shuffle,
                            // repeat and position) from the current one.
                            expander.currentIndex = currentPlaylist.currentIndex;
                            expander.shuffle = currentPlaylist.shuffle;
                            expander.repeat = currentPlaylist.repeat;
                            expander.position = currentPlaylist.position;
                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                    }
                }

                // Checked before the result, so a cancelled expansion is reported as cancelled
                // even if it returned a playlist.
                if (null != expander
                        && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast and before
                    // the static playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (null != expandedPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1590828050_7de3ddd8da_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving follows the EXPANDED broadcast; savePlaylist then overwrites the
                    // status with SAVING and SAVED, or with ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Setting SAVING first means onDestroy leaves the loader alone while it saves.
            setStatus(PlaylistStatus.SAVING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.getCurrentPlaylist(), filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand() above, not being used here.
        }
    }

    /**
     * Returns null unless the file loads, is not cancelled, has not failed and is fresh enough.
     * The status records which of these happened, except after a cancel, where it is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field so that a cancel or onDestroy can mark it CANCELLED in the middle of
        // the load.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before loading, so the age does not include the time spent reading. With
                // maxAgeMillisecs 60000 and a timestamp 90000 ms before now, the age is 90000 >
                // 60000, giving STALE and a null result. A timestamp later than now (negative age)
                // also counts as STALE, and a maxAgeMillisecs of 0 or less skips the test.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {

                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Each failed precondition and any IOException fall through to ERROR_SAVING with an error
     * broadcast; only a successful save returns early after the SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (null != playlist
                && null != filename
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy does not cancel
            // this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Order matters: the field must hold the new value before callers send a broadcast, because
     * the broadcast reads its status from the field.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString(key, value.name());
                // commit writes synchronously before returning; setStatus is called from the
                // worker thread in onHandleIntent.
                edit.commit();
            }
        }
    }

    /**
     * The stored value outlives the service, so a status such as LOADING stays stored until the
     * next setStatus. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( null != prefs
                && prefs.contains(PREFS_KEY_STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Overlaps isWorking: EXPANDING counts for both, LOADING only here and SAVING only there.
     */
    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isWorking(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns the staleness check off, so any file that reads without failing loads.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Audioplayer_1590828050_7de3ddd8da_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void sendSavedBroadcast(final String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field, so callers call setStatus before this; a null filename or id is left
     * out of the broadcast.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast actions share this prefix, so receivers can match them against it.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
