/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, handling one queued intent at a time on the IntentService worker thread. Results go
 * out as local broadcasts. Progress is kept in a volatile status field and also written to private
 * SharedPreferences under "STATUS", so the static getStatus helpers can read it from any context.
 * The loaded or expanded playlist lives in a static field that callers share through getPlaylist
 * and setPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * stop the loader or expander while onHandleIntent is still busy with an earlier intent.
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

public class Audioplayer_1590776725_b5f90ed4ae_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance while the process lives. A successful load
     * or expand replaces it, setPlaylist can set it from outside, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, which is why it is
     * volatile; nothing shown here clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save and read from other threads by onStartCommand and onDestroy,
     * so they can cancel whatever operation is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Both the field and the persisted copy are updated, so code outside the service that calls
     * getStatus sees each transition.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // This preference file name must match the one in getStatus, or the static helpers would
        // read a different file.
        SharedPreferences prefs = getSharedPreferences("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread in onHandleIntent.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened (for example
     * NOT_FOUND versus CANCELLED_LOADING). The filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent error = new Intent();
        error.setAction("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            error.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != id) {
            error.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.action.LOAD", null, context, Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.class);
        intent.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a saved file of any age. An intent without this
        // extra falls back to the 24-hour default instead.
        intent.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1590776725_b5f90ed4ae_PlaylistManager()
    {
        super("Audioplayer_1590776725_b5f90ed4ae_PlaylistManager");
    }

    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A loader is not cancelled while the status is SAVING, so a save already under way can
        // finish writing when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && ((loader.isLoading()) || (loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((null != expander) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. onHandleIntent would see a CANCEL only
     * after the current work ends, so cancellation happens here. The CANCEL intent is still passed
     * to super and later reaches onHandleIntent, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent) {
            String action = intent.getAction();
            if ("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent)
    {
        if (null != intent) {
            String action = intent.getAction();
            if ("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isBusy reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME");
                // The fallback applies only when the extra is absent: 86,400,000 ms is 24 hours.
                long maxAge = intent.getLongExtra("com.fenneto.bestcarsound.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancellation sources (the flag, the loader or the expander)
                    // sends control to CANCELLED_LOADING, which overwrites whatever status
                    // loadPlaylist left.
                    if ((!cancelled) && ((null == loader) || (!loader.isCancelled())) && ((null == expander) || (!expander.isCancelled()))) {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent loaded = new Intent();
                                loaded.setAction("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loaded.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME", filename);
                                loaded.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                            return;
                        } else {
                            // Reached when the load finished uncancelled but returned null. The
                            // STATUS extra then carries the reason loadPlaylist recorded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.STATUS", status.name());
                            notLoaded.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoaded);
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A missing or empty filename skips loading entirely.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if ("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getPlaylist();
                if (null != playlist) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Callers must supply all four resource ids. With the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenneto.bestcarsound.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.fenneto.bestcarsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.fenneto.bestcarsound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after the expansion
                    // succeeds.
                    boolean savePlaylist = (!"".equals(filename)) && (intent.getBooleanExtra("com.fenneto.bestcarsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources res = getResources();
                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Copying the index, shuffle, repeat and position settings keeps
                                // the listener's place and play mode in the expanded playlist.
                                expander.currentIndex = playlist.currentIndex;
                                expander.shuffle = playlist.shuffle;
                                expander.repeat = playlist.repeat;
                                expander.position = playlist.position;
                                expanded = expander.expand(files, titles, descs, types).getResult();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (null != expanded) {
                            Intent succeeded = new Intent();
                            succeeded.setAction("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            succeeded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            succeeded.putExtra("com.fenneto.bestcarsound.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(succeeded);
                        }
                        // Saving runs after the EXPANDED broadcast, so the persisted status moves
                        // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME");
                // The SAVE action saves the shared static playlist, so a null currentPlaylist ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader succeeds and the saved timestamp is fresh enough;
     * otherwise it returns null and records the reason in the status. Example: with a max age of
     * 86,400,000 and a file saved 25 hours ago, the age is 90,000,000, which is above the limit,
     * so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
    {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before load, so the time the load itself takes does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled loader leaves the status at LOADING; onHandleIntent's cancellation
                // check then sets CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // A non-positive max age accepts a saved playlist of any age
                        if ((0 >= maxAgeMillis) || ((0 <= age) && (age <= maxAgeMillis))) {
                            loaded = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(loaded);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException notFound) {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException loadError) {
                loadError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * The playlist is wrapped in a fresh loader that is stored in the field, so cancellation paths
     * can see it. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING, which is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFilename)
    {
        if ((null != playlistToSave) && (null != playlistFilename) && (!"".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
                return;
            } catch (IOException saveError) {
                saveError.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper without a bound service.
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * SAVING is not counted as busy here; isSavingOrExpanding covers that case.
     */
    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Both the action strings and the broadcast strings start with this prefix. The extra keys use
     * a different prefix that it does not cover.
     */
    public static String getActionPrefix()
    {
        return "com.fenneto.bestcarsound.Audioplayer_1590776725_b5f90ed4ae.PlaylistManager.";
    }
}
