/*
 * Each screen talks to two services: its playlist manager, started with intents and answering by
 * local broadcast, and the bound AudioCacheService. onCreate registers for the manager's
 * broadcasts, binds the cache and asks for a load. The answer either lists the playlist or
 * triggers an expand, which answers again. A tap goes through requestTrackInfo to an ItemQuery or
 * straight to the no-info runnable, then to a callback that fills the track fields, composes
 * trackInfoText and rebuilds dialog 2. Subclasses swap in their manager and callbacks through the
 * package-private factories.
 */
package com.fenneto.bestcarsound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: lists the tracks of its playlist, which its own playlist manager loads, or
 * expands from the screen's string arrays and saves when none was saved; a long press downloads a
 * track into the audio cache, and a tap shows the track's info in dialog 2 (dialog 3 shows while
 * it is read). The other player screens extend it with their own manager, arrays, title and
 * track-info callbacks. The files are named after the screen's class.
 */
public class AudioplayerActivity extends AndromoActivity {

    /**
     * Prefix for the extras the playlist manager reads, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.fenneto.bestcarsound.PlaylistManager.extra.";

    // Set by this screen's track-info callbacks (the nested classes at the end).
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showTrackInfo;

    /**
     * Dialog 2's text, composed by composeTrackInfoText from the track-info fields.
     */
    String trackInfoText = "";
    /**
     * The track-info lookup in progress, cleared by clearItemQuery.
     */
    ItemQuery itemQuery;

    /**
     * The manager service started for EXPAND; actionPrefix is prepended to every action and
     * broadcast name exchanged with it.
     */
    private final Class<? extends IntentService> managerClass;
    private final String actionPrefix;
    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;
    /**
     * Set only by showPlaylist. The click listeners read it, which works because the list has no
     * rows before then.
     */
    private Playlist playlist;
    private ListView trackList;
    /**
     * Null until the binding connects and again after a disconnect; every use checks for that.
     */
    private AudioCacheService cache;

    /**
     * The base screen uses the plain PlaylistManager and its own string arrays.
     */
    public AudioplayerActivity() {
        this(PlaylistManager.class, PlaylistManager.getActionPrefix(), R.string.AudioplayerActivity_activity_title,
                R.array.AudioplayerActivity_files, R.array.AudioplayerActivity_titles,
                R.array.AudioplayerActivity_descriptions, R.array.AudioplayerActivity_track_types);
    }

    protected AudioplayerActivity(Class<? extends IntentService> managerClass, String actionPrefix, int titleId,
                                  int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    // This screen's playlist manager, through its own static members.

    Intent createLoadIntent(String filename) {
        // Subclasses override these three to reach their own manager's static members;
        // managerClass only names the service to start.
        return PlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getPlaylist() {
        return PlaylistManager.getLoadedPlaylist();
    }

    void setPlaylist(Playlist playlist) {
        PlaylistManager.setLoadedPlaylist(playlist);
    }

    // This screen's track-info callbacks.

    ItemQuery.ItemCallback newItemCallback(AudioItem item) {
        // These instance factories are overridden, unlike the static helpers below, so a
        // subclass's own callback classes get created.
        return new ItemQueryCallback(this, item);
    }

    Runnable newNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    Runnable newFailedRunnable() {
        return new FailedRunnable(this);
    }

    /**
     * The runtime class name, so each subclass gets its own files, e.g.
     * "Audioplayer_1590776724_e318cf5641_playlist".
     */
    private String screenName() {
        return getClass().getSimpleName();
    }

    /**
     * A loaded or expanded playlist is listed; when none could be loaded, a new one is expanded
     * from the screen's arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both go to the else branch and list whatever the manager now
            // holds.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // An empty playlist is installed before EXPAND, which is asked to save under the
                // same name the load looked for.
                setPlaylist(new Playlist(screenName(), getString(titleId)));
                startService(new Intent(actionPrefix + "action.EXPAND", null, AudioplayerActivity.this, managerClass)
                        .putExtra(EXTRA + "FILES_RES_ID", filesId)
                        .putExtra(EXTRA + "TITLES_RES_ID", titlesId)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesId)
                        .putExtra(EXTRA + "FILENAME", screenName() + "_playlist")
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                showPlaylist(getPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a LocalServiceBinder of AudioCacheService; any other
            // binder throws ClassCastException here.
            cache = ((LocalServiceBinder<AudioCacheService>) binder).getService();
            // Each screen switches the shared service to its own cache file, e.g.
            // "AudioplayerActivity_audiocache".
            cache.switchCache(screenName() + "_audiocache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_main);
        setTitle(titleId);
        trackList = findViewById(R.id.track_list);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                requestTrackInfo(playlist.items.get(position));
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long presses before the cache is bound are consumed but do nothing.
                if (null != cache) {
                    cache.download(playlist.items.get(position).url);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        // Only broadcasts with this screen's prefix arrive, so two player screens never read each
        // other's answers.
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a quick answer cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding is asynchronous; cache stays null until onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(createLoadIntent(screenName() + "_playlist"));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate; leaving either in place would leak this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Lists the tracks by title, the current one checked.
     */
    private void showPlaylist(Playlist playlist) {
        // Kept so click positions map back to items; rows follow the order of playlist.items.
        this.playlist = playlist;
        List<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
        trackList.setItemChecked(playlist.currentIndex, true);
    }

    /**
     * A track that is not in the audio cache has no file to read: only what it holds shows.
     */
    private void requestTrackInfo(AudioItem item) {
        // Writes the path onto the playlist's own item, so it is rewritten on each tap and
        // reflects the cache at that moment.
        item.path = (null != cache && cache.isCached(item.url)) ? cache.getFilePath(item.url) : "";
        // Shown even on the no-info path, where the runnable removes it at once on the same
        // thread.
        showDialog(3);
        if (item.path.length() == 0) {
            newNoInfoRunnable(item).run();
        } else {
            // Kept so that clearItemQuery can drop it when the result arrives.
            itemQuery = new ItemQuery(this, item.path, newItemCallback(item), newFailedRunnable());
            itemQuery.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built from trackInfoText only when the dialog is created; the callbacks remove
            // dialog 2 before each show so this runs again with new text.
            return new AlertDialog.Builder(this).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // An empty progress dialog with no message, shown while the info is fetched.
            return new ProgressDialog(this);
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hands the result's TrackInfo to the callback on the UI thread.
     */
    final void showResult(final TrackInfoCallback callback, final ItemResult result) {
        // The callback removes and shows dialogs, which must happen on the UI thread whatever
        // thread delivered the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(result.trackInfo);
            }
        });
    }

    /**
     * The given lines that are not empty, one a line.
     */
    static String compose(String... lines) {
        // compose("Song", "", null, "Rock") gives "Song\nRock": empty and null lines are skipped
        // without leaving blank lines.
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (null != line && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        return text.toString();
    }

    /**
     * Static, so no subclass overrides it: a subclass's method of the same name is a separate one,
     * and each nested callback calls the version in the class it names.
     */
    static void deliverTrackInfo(AudioplayerActivity activity, AudioItem item, ItemResult result) {
        activity.showResult(new TrackInfoDialogCallback(activity, item), result);
    }

    /**
     * Title, artist, album, genre, comment and path, in that order, one a line, with blanks
     * dropped.
     */
    static void composeTrackInfoText(AudioplayerActivity activity) {
        activity.trackInfoText = compose(activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackPath);
    }

    static void clearItemQuery(AudioplayerActivity activity) {
        activity.itemQuery = null;
    }

    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        // Dialog 2 is kept after its first creation; removing it makes the next showDialog(2) call
        // onCreateDialog with fresh text.
        activity.removeDialog(2);
    }

    /**
     * Callback for an item query on one audio item.
     */
    static final class ItemQueryCallback implements ItemQuery.ItemCallback {
        final AudioplayerActivity owner;
        final AudioItem item;

        ItemQueryCallback(AudioplayerActivity audioplayer, AudioItem audioitem) {
            owner = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResult(ItemResult result) {
            // Goes through showResult, so the dialog work lands on the UI thread.
            AudioplayerActivity.deliverTrackInfo(this.owner, item, result);
        }

        @Override
        public final void onError(String error, int code) {
            // Only codes -3 and -1 store the message on the activity; other codes are ignored.
            if (code == -3 || code == -1) {
                owner.errorMessage = error;
            }
        }
    }

    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final AudioplayerActivity owner;
        final AudioItem item;

        TrackInfoDialogCallback(AudioplayerActivity audioplayer, AudioItem audioitem) {
            owner = audioplayer;
            item = audioitem;
        }

        /**
         * Dialog 3 is removed before dialog 2 shows the details. A null info blanks artist, album and
         * genre so values from an earlier track do not remain; the comment is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            // The query has delivered, so its reference is dropped.
            AudioplayerActivity.clearItemQuery(owner);
            owner.trackTitle = item.title;
            if (info != null) {
                owner.trackArtist = info.artist;
                owner.trackAlbum = info.album;
                owner.trackGenre = info.genre;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            owner.trackComment = "";
            owner.trackPath = item.path;
            AudioplayerActivity.composeTrackInfoText(owner);
            owner.showTrackInfo = true;
            // Removed only after trackInfoText is composed, so the rebuilt dialog carries the new
            // text.
            AudioplayerActivity.removeTrackInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class NoInfoRunnable implements Runnable {
        final AudioplayerActivity owner;
        final AudioItem item;

        NoInfoRunnable(AudioplayerActivity audioplayer, AudioItem audioitem) {
            owner = audioplayer;
            item = audioitem;
        }

        /**
         * Used when no track info is available. Only title and path come from the item; the other
         * fields are cleared so nothing from an earlier track shows.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            AudioplayerActivity.clearItemQuery(owner);
            // Removed before the fields change; the order does not matter, because onCreateDialog
            // runs only inside showDialog(2) below.
            AudioplayerActivity.removeTrackInfoDialog(owner);
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackPath = item.path;
            AudioplayerActivity.composeTrackInfoText(owner);
            owner.showTrackInfo = true;
            owner.showDialog(2);
        }
    }

    static final class FailedRunnable implements Runnable {
        final AudioplayerActivity owner;

        FailedRunnable(AudioplayerActivity audioplayer) {
            owner = audioplayer;
        }

        @Override
        public final void run() {
            // Track fields are left untouched and dialog 2 is not shown.
            owner.removeDialog(3);
            // Dialog 3 is removed first, as on success.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
