/*
 * Keeps an audio cache that maps source URIs to local files. The current AudioCacheMap records
 * each URI's status and file, and a static registry holds maps by cache filename. Work runs in
 * other services started with intents: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that belong
 * to a non-current cache file. Their results come back as local broadcasts to the four inner
 * receivers, which update the map and re-announce each outcome under this service's own Broadcast
 * actions. While downloads run, activeDownloads keeps the service in the foreground; when it drops
 * to zero, a changed cache is saved and the notification is removed.
 */
package com.fenneto.bestcarsound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service in two ways: by binding, where onBind wraps this instance in a
 * LocalServiceBinder, or by sending Action intents to onStartCommand. Both paths act on the same
 * fields, so the filename, timestamp and counter rules below hold for either.
 */
public class AudioCacheService extends Service implements CacheStatusObserver {

    /**
     * Filled in by onCreate and used by the PROGRESS branch to update the download notification in
     * place.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and then reused. Text and progress set for one
     * notification stay on the builder until a later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the current map belongs to; empty means there is none yet. SAVE_CACHE
     * and LOAD_CACHE fall back to it. Downloads carry it as AUDIO_CACHE_FILENAME, so the
     * downloader receiver can tell whether a result belongs to the current cache.
     */
    private String currentFilename = "";

    /**
     * Counts foreground requests. Each enqueued download adds one in showForeground, and each
     * DOWNLOADED, CANCELLED or ERROR that is current or pending removes one. Receivers clamp it at
     * zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Size argument given to every AudioCacheMap this service creates; AudioCacheMap decides what
     * the value means.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Set in onCreate and used to send every broadcast and to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and set to null
     * in onDestroy. A null field therefore means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private long lastChangeTime; // Timestamp of the last change.
    private long lastSaveTime; // Timestamp of the last save.
    private long saveStartTime; // When the save in progress started.

    /**
     * Filename of the save in progress; empty when there is none. startSaving returns early while
     * a save of the same name is running. The saver receiver ignores results for any other name,
     * then clears this field whatever the outcome.
     */
    private String savingFilename;
    /**
     * Filename of the plain load in progress; empty when there is none. It guards startLoading
     * against duplicates. The loader receiver clears it on LOADED for the current file and on
     * CANCELLED, FILE_NOT_FOUND or ERROR for this name. Merge loads from loadAndMerge never set
     * it.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to finish. Every saver outcome starts it and then
     * empties it, and startLoading empties it as soon as a load of that name begins.
     */
    private String queuedLoadFilename = "";

    /**
     * Source URIs whose download this service is following. The set is created on first use and
     * set back to null whenever it empties, so null and empty mean the same thing; isPending
     * accepts both.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives each map status change after the STATUS_CHANGE broadcast, but only when it is not
     * null.
     */
    private CacheStatusObserver.StatusListener externalListener;

    /**
     * Given to every map the service creates or adopts. A successful deletion is announced as
     * DELETED with the key and path; a failed one as ERROR with a formatted message naming the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

        @Override public final void onFileDeleted(final String key, String path, boolean success) {
            if(success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * The current map. The field initializer creates it, so it exists before onCreate. onDestroy
     * sets it to null, which is why the public accessors check for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);

    /**
     * Registry of maps keyed by cache filename, shared by all instances and created lazily by
     * registerMap as a ConcurrentHashMap. startSaving registers the map under its filename before
     * starting the saver, and the saver intent carries only that filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Installed on whichever map is current. Each status change stamps lastChangeTime, so
     * needsSave turns true, then broadcasts STATUS_CHANGE, then forwards the change to
     * externalListener. The listener is read into a local first, so the null check and the call
     * use the same value.
     */
    private CacheStatusObserver.StatusListener mapStatusListener = new CacheStatusObserver.StatusListener() {

        @Override public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);

            CacheStatusObserver.StatusListener l = AudioCacheService.this.externalListener;
            if(null != l) {
                l.onStatusChanged(key, status);
            }
        }//onStatusChanged

    };

    /**
     * Prepares the notification channel, makes sure a usable current map exists with the status
     * listener attached, and registers the four receivers with the local broadcast manager. After
     * this, all download, save, load and update results reach the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on, and a notification posted there needs one.
        // The id must match the one getNotificationBuilder passes, "audio_cache". The channel is
        // low importance, with no lights, vibration or badge, and is hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(notificationChannelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The map may be null or the AudioCacheMap.EMPTY sentinel; either is replaced with a fresh
        // map before the listener is attached.
        if((null == this.cacheMap) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);
        }

        this.cacheMap.statusListener = this.mapStatusListener;

        // Each filter lists exactly the actions the matching onReceive branches on. An action
        // handled in a receiver must also be added to its filter, or the receiver never sees it.
        if(null == this.downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.fenneto.bestcarsound.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenneto.bestcarsound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenneto.bestcarsound.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenneto.bestcarsound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenneto.bestcarsound.FileDownloader.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter, so adding
            // DEFAULT lets senders that tag their intents with CATEGORY_DEFAULT still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if(null != this.downloaderReceiver) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(null == this.saverReceiver) {

            IntentFilter filter = new IntentFilter("com.fenneto.bestcarsound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenneto.bestcarsound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenneto.bestcarsound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if(null != this.saverReceiver) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts with no save in progress, so the first startSaving for any name goes
                // ahead.
                this.savingFilename = "";
            }
        }

        if(null == this.loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != this.loaderReceiver) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise, no load is in progress at start.
                this.loadingFilename = "";
            }
        }

        if(null == this.updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.fenneto.bestcarsound.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenneto.bestcarsound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenneto.bestcarsound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != this.updaterReceiver) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }//onCreate

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()

        return true;
    }//onUnbind

    /**
     * Dispatches on the intent's action. Every path returns START_NOT_STICKY, so the system does
     * not recreate the service with a null intent after killing it. START only makes sure the
     * service is running, SET_ITEM does nothing, and an unknown action falls through to the final
     * return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(   action.equals(AudioCacheService.Action.START)) {
            return Service.START_NOT_STICKY;
        }
        else if(action.equals(AudioCacheService.Action.SAVE_CACHE)) {
            // With no FILENAME extra the current cache file is saved instead; when that is empty
            // too, the request is dropped.
            String file = intent.getStringExtra(Extra.FILENAME);
            if( (null == file) || (file.length() == 0) )
            {
                file = this.currentFilename;
                if( (null == file) || (file.length() <= 0) )
                {
                    return START_NOT_STICKY;
                }
            }

            // With ONLY_IF_CHANGED set, the save happens only when needsSave is true. Example:
            // after a change at 1000 and a completed save that started at 1500, the request does
            // nothing; without the extra it saves anyway.
            boolean onlyIfChanged = intent.getBooleanExtra(Extra.ONLY_IF_CHANGED, false);
            if((!onlyIfChanged) || (this.needsSave()) )
            {
                this.saveFile(file);
            }
        }
        else if(action.equals(AudioCacheService.Action.LOAD_CACHE)) {
            // Same fallback as SAVE_CACHE: a missing or empty FILENAME means the current cache
            // file, and no current file means no load.
            String file = intent.getStringExtra(Extra.FILENAME);
            if( (null == file) || (file.length() == 0) )
            {
                file = this.currentFilename;
                if( (null == file) || (file.length() <= 0) )
                {
                    return START_NOT_STICKY;
                }
            }

            this.startLoading(file);
        }
        else if(action.equals(AudioCacheService.Action.SET_ITEM))
        {
            // Nothing to do.
        }
        else if(action.equals(AudioCacheService.Action.DOWNLOAD)) {
            // The URI, the overwrite and autoplay flags, and the optional PendingIntent go
            // unchanged to enqueueDownload, whose boolean result is not used here.
            String url = intent.getStringExtra(Extra.FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.fenneto.bestcarsound.extra.AUTOPLAY_INTENT");

            this.enqueueDownload(url, overwrite, autoplay, playIntent);
        }
        else if(action.equals(AudioCacheService.Action.DELETE)) {
            // Deletion works only on the current map; deleteCache's result is not reported back to
            // the sender.
            String url = intent.getStringExtra(Extra.FROM_URI);

            this.deleteCache(url);
        }

        return Service.START_NOT_STICKY;
    }//onStartCommand

    /**
     * Each call adds one to activeDownloads and re-posts the same notification id, so concurrent
     * downloads share one foreground notification rather than stacking.
     */
    private void showForeground(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }//showForeground

    /**
     * Saves the current map under currentFilename when it changed since the last completed save.
     * An empty current filename makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if(this.needsSave()) {
            System.currentTimeMillis();
            this.startSaving(this.currentFilename, this.cacheMap);
        }
    }//saveIfChanged

    /**
     * Saves the current map under the given name even when that name is not currentFilename;
     * switchCache relies on this to save the outgoing cache before changing maps.
     */
    private void saveFile(final String key) {
        this.startSaving(key, this.cacheMap);
    }//saveFile

    /**
     * Ignores an empty key or null map, and returns when a save of the same name is still running.
     * Otherwise it registers the map so it can be found by filename, records savingFilename and
     * saveStartTime, and only then starts the saver. saveStartTime becomes lastSaveTime when SAVED
     * arrives. Because startForegroundService is used, the platform expects the started service to
     * call startForeground shortly after it starts.
     */
    private void startSaving(final String key, final AudioCacheMap map) {
        if( (null != key) && (key.length() > 0) && (null != map)) {
            if(key.equals(this.savingFilename))
            {
                return; // Already in progress.
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.registerMap(key, map);

            intent.putExtra(Extra.FILENAME, key);

            this.savingFilename = key;
            this.saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }//startSaving

    /**
     * Starts an asynchronous loading operation
     * for the contents of the cache file,
     * but only if the filename is not empty.
     *
     * @param key The filename.
     */
    final void startLoading(final String key) {
        // loadingFilename is set before the loader starts, so a second request for the same name
        // made before the result arrives returns early.
        if( (null != key) && (key.length() > 0) ) {
            if(key.equals(this.loadingFilename))
            {
                return; // Already in progress.
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(Extra.FILENAME, key);

            this.loadingFilename = key;

            // Unlike the saver, the loader is started as an ordinary service; its result arrives
            // through AudioCacheLoaderReceiver.
            this.startService(intent);

            // Clear the queued load name if needed.
            if(key.equals(this.queuedLoadFilename))
            {
                this.queuedLoadFilename = "";
            }
        }
    }//startLoading

    /**
     * A non-null map replaces any map already registered under the key, and a null map removes the
     * entry. An empty or null key changes nothing.
     */
    public static void registerMap(final String key, final AudioCacheMap map) {
        if( (null != key) && (key.length() > 0)) {
            if(null == AudioCacheService.cacheMaps) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if(null != AudioCacheService.cacheMaps) {
                if( null != map )
                {
                    AudioCacheService.cacheMaps.put(key, map);
                }
                else
                {
                    AudioCacheService.cacheMaps.remove(key);
                }
            }
        }
    }//registerMap

    /**
     * Returns null for an empty or null key, before any map has been registered, or when nothing
     * is registered under the key.
     */
    public static AudioCacheMap getMap(final String key) {
        return ( (null != key) && (key.length() > 0) && (null != AudioCacheService.cacheMaps) ) ? AudioCacheService.cacheMaps.get(key) : null;
    }//getMap

    /**
     * Starts an asynchronous loading operation
     * that merges the contents of a cache file into the current cache,
     * but only if the filename is not empty,
     * it wasn't marked as not found,
     * and it isn't the current cache.
     *
     * @param key The filename.
     */
    public final void loadAndMerge(final String key) {
        // The not-found flag lives in the "AudioCacheService" preferences under "notfound_" plus
        // the filename. markNotFound writes it after a merge has consumed the file or the loader
        // reported it missing, and this class only ever sets it to true. A flagged name is never
        // requested again.
        if( key.length() > 0 ) {
            boolean wasNotFound = false;

            if(key.length() > 0)
            {
                final String settingsKey = "notfound_" + key;

                final SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if( null != preferences )
                {
                    wasNotFound = preferences.getBoolean(settingsKey, false);
                }
            }

            if( !wasNotFound ) {
                // Merging the current cache into itself is skipped. The MERGE_AND_DELETE extra
                // comes back on the loader's broadcast and sends the result into the merge branch
                // of AudioCacheLoaderReceiver, not the plain-load branch.
                if(!key.equals(this.currentFilename))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra(Extra.FILENAME, key);
                    intent.putExtra("com.fenneto.bestcarsound.extra.MERGE_AND_DELETE", true);

                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Changes the current cache. A cache that isn't registered yet is created and loaded, and
     * either way the previous contents are optionally merged into the new one.
     *
     * @param key The filename.
     * @param replaceCacheMapContents Whether to merge the previous cache into the registered one.
     */
    private void setCurrentFile(final String key, boolean replaceCacheMapContents) {
        // A registered map is reused as it is. Otherwise a fresh map, holding the previous contents
        // when they are to be merged, is registered and filled asynchronously, and the LOADED
        // broadcast for this file calls back here with true.
        AudioCacheMap replaceMap= AudioCacheService.getMap(key);
        if(null == replaceMap)
        {
            final AudioCacheMap oldCacheMap = this.cacheMap;
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);
            // The fresh map copies the outgoing contents only when asked to; otherwise it starts
            // empty until the load fills it.
            if(replaceCacheMapContents && (null != oldCacheMap)) this.cacheMap.mergeFrom(oldCacheMap);

            this.cacheMap.statusListener = this.mapStatusListener;

            AudioCacheService.registerMap(key, this.cacheMap);

            // startLoading does nothing if a load of this name is already running, and the load's
            // LOADED result calls back here with replaceCacheMapContents set to true.
            this.startLoading(key);
        }
        else
        {
            final AudioCacheMap oldCacheMap = this.cacheMap;

            replaceMap.deleteListener = this.deleteCallback;
            replaceMap.statusListener = this.mapStatusListener;

            this.cacheMap = replaceMap;

            // The identity check keeps a map from merging into itself, which happens when the
            // registry still holds the map this method registered before the load.
            if(replaceCacheMapContents && (null != oldCacheMap) && (this.cacheMap != oldCacheMap) )
            {
                replaceMap.mergeFrom(oldCacheMap);
            }
        }

        // The filename changes only after the map swap, so code that compares against
        // currentFilename never pairs the new name with the old map.
        this.currentFilename = key;
    }

    /**
     * Saves the current cache to file,
     * then switches to another one.
     *
     * If there is no current filename,
     * the current contents are merged into the new cache instead.
     *
     * @param key The filename.
     */
    public final void switchCache(final String key) {
        // An empty key is ignored and the same key returns at once. With a current file, the
        // outgoing map is registered and saved under its own name, then the new key gets its
        // registered map or a fresh one, without carrying contents over. With no current file, the
        // unsaved contents carry into the new cache. Example: switching from "a" to "b" saves "a"
        // first, and switching from "" to "b" moves the current entries into "b".
        if( key.length() > 0 ) {
            if(null != this.cacheMap)
            {
                if(key.equals(this.currentFilename))
                {
                    return; // Done already, or at least in progress.
                }

                if((null != this.currentFilename) && (this.currentFilename.length() > 0))
                {
                    // Registering first keeps the outgoing map reachable by its filename after
                    // this.cacheMap points elsewhere.
                    AudioCacheService.registerMap(this.currentFilename, this.cacheMap);

                    // Switching cache situation.
                    this.saveFile(this.currentFilename);
                }
                else
                {
                    this.setCurrentFile(key, true);
                    return;
                }
            }

            this.setCurrentFile(key, false);
        }
    }

    /**
     * Determines whether the cache has been
     * modified since the last time it was saved.
     *
     * @return Whether an update is needed.
     */
    private boolean needsSave(){
        // Both stamps come from System.currentTimeMillis(). lastChangeTime moves on every status
        // change and on each load or merge; lastSaveTime moves only when the saver reports SAVED
        // for the file being saved, and then to the time that save started. Example: a change at
        // 1000 and a save started at 1500 give false, and another change at 1600 gives true. A
        // change in the same millisecond as the save's start counts as saved, because the test is
        // strict.
        return this.lastChangeTime > this.lastSaveTime;
    }//needsSave

    /**
     * Sets this download as pending.
     *
     * @param fromUri The URI being downloaded from.
     */
    private void markPending(final String fromUri) {
        // The set is created on first use because receivers set it back to null whenever it
        // empties.
        if(null == this.pendingDownloads) {
            this.pendingDownloads = new ArraySet<String>();
        }

        this.pendingDownloads.add(fromUri);
    }//markPending

    /**
     * Determines whether a download is pending.
     *
     * @param fromUri The URI being downloaded from.
     * @return Whether the download is pending.
     */
    final boolean isPending(final String fromUri) {
        // Null-safe: a null URI or a missing set both mean not pending.
        return (null != this.pendingDownloads) && (null != fromUri) && this.pendingDownloads.contains(fromUri);
    }//isPending

    /**
     * A plain download: use the cached copy if there is one, no autoplay.
     */
    public final boolean download(final String fromUri) {
        return this.enqueueDownload(fromUri, false, false, null);
    }//download

    /**
     * The channel id passed here is the one onCreate creates on API 26 and later. The ongoing,
     * alert-once notification with no timestamp is what showForeground and the PROGRESS handler
     * post.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == this.notificationBuilder) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }//getNotificationBuilder

    /**
     * Returns true when the URI is already being followed, is already cached with its file
     * present, or a download was started. Returns false with no map, an empty URI or no network. A
     * started download raises activeDownloads by one, and only a result for a current or pending
     * URI lowers it again.
     */
    public final boolean enqueueDownload(final String fromUri, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent ) {
        if(this.isPending(fromUri))
        {
            // Already queued.
            return true;
        }

        if(   (null == this.cacheMap)
           || (null == fromUri)
           || (fromUri.length() <= 0)
          )
        {
            return false;
        }

        // A URI marked cached whose file is gone falls through and is downloaded again; overwrite
        // skips this check entirely.
        if(!overwrite && this.cacheMap.isCached(fromUri))
        {
            final String toPath = this.cacheMap.getFilePath(fromUri);
            if(new File(toPath).exists())
            {
                this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                this.broadcastAlreadyInCache(fromUri, toPath);

                return true; // Already in cache.
            }
        }

        if(!NetworkUtils.isNetworkAvailable())
        {
            return false; // No connection means we're done.
        }

        // The reused builder's text is cleared, but any progress bar set by an earlier download
        // stays on it until the next PROGRESS update.
        final Notification notification = this.getNotificationBuilder()
            .setContentText("")
            .build();

        this.showForeground(notification);

        this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // Makes sure the cache directory exists before the downloader writes there; the result of
        // mkdirs is not checked.
        new File(this.cacheMap.getDirectory()).mkdirs();

        // The generated filename is stored on the map first, so getFilePath below yields the path
        // inside the cache directory that the downloader writes to.
        final String tempFilename = this.cacheMap.generateFilename(fromUri);
        this.cacheMap.setFilename(fromUri, tempFilename);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra(Extra.FROM_URI, fromUri);
        intent.putExtra(Extra.TO_PATH, this.cacheMap.getFilePath(fromUri));
        intent.putExtra("com.fenneto.bestcarsound.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.fenneto.bestcarsound.extra.AUTOPLAY", autoplay);
        // Carried through to the downloader's broadcasts, where it decides isCurrent. A download
        // started before a cache switch therefore comes back as not current and goes to
        // AudioCacheUpdater.
        intent.putExtra("com.fenneto.bestcarsound.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.fenneto.bestcarsound.extra.TIMESTAMP", System.currentTimeMillis());

        if( null != autoplayIntent )
        {
            intent.putExtra("com.fenneto.bestcarsound.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader is always told false; the overwrite argument only decides whether the
        // cache check above is skipped.
        intent.putExtra("com.fenneto.bestcarsound.extra.OVERWRITE", false);

        // Reject HTML responses.
        ArrayList<String> blacklist = new ArrayList<String>();
        blacklist.add("text/html");
        intent.putStringArrayListExtra("com.fenneto.bestcarsound.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

        startService(intent);

        // The URI is marked pending so its DOWNLOADED, CANCELLED or ERROR result lowers
        // activeDownloads and a repeat request returns early.
        this.markPending(fromUri);

        return true;
    }

    /**
     * Only a URI whose status is QUEUED or DOWNLOADING is cancelled; anything else, or no map or
     * an empty URI, returns quietly. The outcome arrives later as the downloader's CANCELLED
     * broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if(   (null == this.cacheMap)
           || (null == fromUri)
           || (fromUri.length() <= 0)
          )
        {
            return;
        }

        CacheItem.Status status = this.cacheMap.getStatus(fromUri);

        if ( (status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) )
        {
            return;
        }

        // The CANCEL action is aimed explicitly at FileDownloader and carries the same URI,
        // timestamp and cache filename extras as a download request.
        Intent intent = new Intent("com.fenneto.bestcarsound.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

        intent.putExtra(Extra.FROM_URI, fromUri);
        intent.putExtra("com.fenneto.bestcarsound.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.fenneto.bestcarsound.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

        startService(intent);
    }//cancelDownload

    /**
     * Returns false for no map, an empty URI, no network, or a URI that is not cached; otherwise
     * true, before any deletion has finished. An existing file is deleted on a FileDeleteTask, and
     * on success the URI is uncached, set to READY and DELETED is broadcast. A missing file is
     * unmarked at once, without a broadcast.
     */
    public final boolean deleteCache(String fromUri) {

        if(   (null != this.cacheMap)
              && (null != fromUri)
              && (fromUri.length() > 0)
            )
        {
            if(!NetworkUtils.isNetworkAvailable())
            {
                return false; // No connection means we're done.
            }

            if(this.cacheMap.isCached(fromUri))
            {
                final String toPath = this.cacheMap.getFilePath(fromUri);
                if( null != toPath )
                {
                    if(toPath.length() > 0 )
                    {
                        if(new File(toPath).exists())
                        {
                            // The listener runs when the task completes and uses the cacheMap
                            // field as it is at that moment.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                            @Override public final void onComplete(boolean success) {
                                if(success) {
                                    AudioCacheService.this.cacheMap.setCached(fromUri, false);

                                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                    AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                                }
                                else {
                                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                                }
                            }

                          });

                            deleteTask.execute(toPath);
                        }
                        else
                        {
                            this.cacheMap.setCached(fromUri, false);

                            this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }//deleteCache

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    public final String getCacheDirPath() {
        if(null != this.cacheMap)
        {
            return this.cacheMap.getDirectory();
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the cache item for the URI.
     *
     * @param fromUri The URI to download from.
     * @return The cache item.
     */
    public final CacheItem getItem(final String fromUri) {
        // The accessors below all delegate to the current map, so after a cache switch they answer
        // for the new cache. With no map they return an empty item, false or an empty string.
        if(null != this.cacheMap)
        {
            return this.cacheMap.getItem(fromUri);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    /**
     * Whether the cache map tracks the URI.
     *
     * @param fromUri The URI to download from.
     * @return Whether the cache map tracks the URI.
     */
    public final boolean isTracked(final String fromUri) {
        if(null != this.cacheMap)
        {
            return this.cacheMap.isTracked(fromUri);
        }
        else
        {
            return false;
        }
    }

    /**
     * Whether the URI is cached.
     *
     * @param fromUri The URI to download from.
     * @return Whether the URI is cached.
     */
    public final boolean isCached(final String fromUri) {
        if(null != this.cacheMap)
        {
            return this.cacheMap.isCached(fromUri);
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets the cached flag.
     *
     * @param fromUri The URI to download from.
     * @param flag Up or down.
     */
    public final void setFlag(final String fromUri, boolean flag) {
        // The setters below change the current map only; with no map they do nothing.
        if(null != this.cacheMap)
        {
            this.cacheMap.setCached(fromUri, flag);
        }
    }

    /**
     * Sets the download progress.
     *
     * @param fromUri The URI to download from.
     * @param progress The progress.
     */
    public final void setProgress(final String fromUri, int progress) {
        if(null != this.cacheMap)
        {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets the download status.
     *
     * @param fromUri The URI to download from.
     * @param status The status value.
     */
    public final void setStatus(final String fromUri, final CacheItem.Status status) {
        if(null != this.cacheMap)
        {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the download progress, and the download status.
     *
     * @param fromUri The URI to download from.
     * @param progress The progress.
     * @param status The status value.
     */
    public final void setProgressStatus(final String fromUri, final int progress, final CacheItem.Status status) {
        if(null != this.cacheMap)
        {
            this.cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Returns the path the media would have.
     *
     * @param fromUri Where the file came from, for the hash map key.
     * @return The path the media would have.
     */
    public final String getFilePath(final String fromUri) {
        if(null != this.cacheMap)
        {
            return this.cacheMap.getFilePath(fromUri);
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the temporary path the media would have.
     *
     * @param fromUri Where the file came from, for the hash map key.
     * @return The temporary path the media would have.
     */
    public final String getTempPath(final String fromUri) {
        if(null != this.cacheMap)
        {
            return this.cacheMap.getTempPath(fromUri);
        }
        else
        {
            return "";
        }
    }

    /**
     * Each bind gets a new LocalServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return a Binder interface for clients to communicate directly with the service.

        return new LocalServiceBinder<AudioCacheService>(this);
    }//onBind

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }//onTaskRemoved

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers go first so no late result reaches a service that is shutting down. savingFilename
     * is cleared before saveIfChanged, so an unfinished earlier save of the same file does not
     * block the final save, although its SAVED broadcast will no longer be received.
     */
    @Override
    public void onDestroy() {
        if(null != this.downloaderReceiver)
        {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(null != this.saverReceiver)
        {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if(null != this.loaderReceiver)
        {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if(null != this.updaterReceiver)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        // The map may stay in the static registry after the service is gone, so its listeners are
        // detached to stop it calling back into this instance.
        if(null != this.cacheMap) {
            // Unregister listeners.
            this.cacheMap.statusListener = null;

            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }//onDestroy

    ///// Broadcast Operations /////

    final void broadcastStatusChange(final String fromUri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.STATUS, status.name());
        intent.putExtra(Extra.FILE, fromUri);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The announcements below carry FROM_URI and TO_PATH, except LOADED, SAVED and CANCELLED,
     * which carry the cache FILENAME.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FROM_URI, fromUri);
        intent.putExtra(Extra.TO_PATH, toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FROM_URI, fromUri);
        intent.putExtra(Extra.TO_PATH, toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FROM_URI, fromUri);
        intent.putExtra(Extra.TO_PATH, toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FILENAME, filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FILENAME, filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FILENAME, filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FROM_URI, fromUri);
        intent.putExtra(Extra.TO_PATH, toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is the empty string, so listeners can tell this error is not tied to a particular URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FILE, "");

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, with the message and the URI the error concerns.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.ERROR_MESSAGE, message);
        intent.putExtra(Extra.FILE, fromUri);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes "notfound_" plus the filename as true in the same preferences loadAndMerge reads.
     * apply() writes in the background. A null or empty filename writes nothing.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if((null != filename) && (filename.length() > 0))
        {
            final String settingsKey = "notfound_" + filename;

            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( null != preferences )
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if( null != editor )
                {
                    editor.putBoolean(settingsKey, true);
                    editor.apply();
                }
            }
        }
    }

    ////// Classes //////

    static class Action
    {
        /**
         * Actions accepted by onStartCommand.
         */
        static final String START = "com.fenneto.bestcarsound.AudioCache.action.START";
        static final String SAVE_CACHE = "com.fenneto.bestcarsound.AudioCache.action.SAVE_CACHE";
        static final String LOAD_CACHE = "com.fenneto.bestcarsound.AudioCache.action.LOAD_CACHE";
        static final String SET_ITEM = "com.fenneto.bestcarsound.AudioCache.action.SET_ITEM";
        static final String DOWNLOAD = "com.fenneto.bestcarsound.AudioCache.action.DOWNLOAD";
        static final String DELETE = "com.fenneto.bestcarsound.AudioCache.action.DELETE";
    }

    static class Extra
    {
        /**
         * Extra keys shared with the worker services and with broadcast listeners.
         */
        static final String FROM_URI = "com.fenneto.bestcarsound.extra.FROM_URI";
        static final String TO_PATH = "com.fenneto.bestcarsound.extra.TO_PATH";
        static final String ERROR_MESSAGE = "com.fenneto.bestcarsound.extra.ERROR_MESSAGE";
        static final String FILE = "com.fenneto.bestcarsound.extra.FILE";
        static final String FILENAME = "com.fenneto.bestcarsound.extra.FILENAME";
        static final String STATUS = "com.fenneto.bestcarsound.extra.STATUS";
        static final String ONLY_IF_CHANGED = "com.fenneto.bestcarsound.extra.ONLY_IF_CHANGED";
    }

    static class Broadcast
    {
        /**
         * Actions this service broadcasts to its own listeners, separate from the worker services'
         * actions that the receivers listen for.
         */
        static final String LOADED = "com.fenneto.bestcarsound.AudioCache.broadcast.LOADED";
        static final String DOWNLOADED = "com.fenneto.bestcarsound.AudioCache.broadcast.DOWNLOADED";
        static final String ALREADY_IN_CACHE = "com.fenneto.bestcarsound.AudioCache.broadcast.ALREADY_IN_CACHE";
        static final String DOWNLOADING = "com.fenneto.bestcarsound.AudioCache.broadcast.DOWNLOADING";
        static final String CANCELLED = "com.fenneto.bestcarsound.AudioCache.broadcast.CANCELLED";
        static final String ERROR = "com.fenneto.bestcarsound.AudioCache.broadcast.ERROR";
        static final String DELETED = "com.fenneto.bestcarsound.AudioCache.broadcast.DELETED";
        static final String SAVED = "com.fenneto.bestcarsound.AudioCache.broadcast.SAVED";
        static final String STATUS_CHANGE = "com.fenneto.bestcarsound.AudioCache.broadcast.STATUS_CHANGE";
    }

    ///// Receivers /////

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver(){}

        //// OVERRIDES ////

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results for the current cache, or for any URI the current map tracks. A
            // download for another cache file that the map does not track only gets the
            // AudioCacheUpdater hand-off in the DOWNLOADED branch.
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.fenneto.bestcarsound.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra means not current.
            final boolean isCurrent = (null != filename) && filename.equals(AudioCacheService.this.currentFilename);

            if ( "com.fenneto.bestcarsound.FileDownloader.broadcast.DOWNLOADING".equals(action) )
            {
                final String fromUri = intent.getStringExtra(Extra.FROM_URI);
                if ( (null != fromUri) && (fromUri.length() > 0) )
                {
                    // The URI is marked pending again here, so the later DOWNLOADED, CANCELLED or
                    // ERROR for it reaches the decrement path.
                    if( isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri) )
                    {
                        final String toPath = intent.getStringExtra(Extra.TO_PATH);

                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.markPending(fromUri);

                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ( "com.fenneto.bestcarsound.FileDownloader.broadcast.DOWNLOADED".equals(action) )
            {
                final String fromUri = intent.getStringExtra(Extra.FROM_URI);
                if ( (null != fromUri) && (fromUri.length() > 0) )
                {

                    if( isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri) )
                    {
                        final String toPath = intent.getStringExtra(Extra.TO_PATH);

                        // The map is marked cached before the status changes to DOWNLOADED, so a
                        // listener woken by the status change already sees the cached flag.
                        AudioCacheService.this.cacheMap.setCached(fromUri, true);

                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.AUTOPLAY", false);
                        // Autoplay fires only when the flag and the PendingIntent both came back
                        // with the broadcast. A cancelled PendingIntent is ignored.
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenneto.bestcarsound.extra.AUTOPLAY_INTENT");
                            if( null != autoplayIntent )
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                    // Didn't start the activity.
                                }
                            }
                        }

                        // Whether to decrement is decided before the URI leaves the pending set,
                        // because removing it makes isPending false.
                        boolean decrementActiveDownloads =
                            isCurrent
                         || AudioCacheService.this.isPending(fromUri);

                        if(null != AudioCacheService.this.pendingDownloads) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // The counter is clamped at zero. At zero the cache is saved if it
                        // changed, and stopForeground(true) also removes the notification.
                        if(decrementActiveDownloads) {
                            --AudioCacheService.this.activeDownloads;
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs for every non-current result, even one the block above already handled.
                    // AudioCacheUpdater gets all the original extras plus the cache filename, key
                    // and path. Its SAVED reply reaches AudioCacheUpdaterReceiver, which
                    // broadcasts DOWNLOADED and decrements only if the URI is still pending.
                    if(!isCurrent)
                    {
                        // The download belongs to another cache file; let the updater record it there.
                        final String toPath = intent.getStringExtra(Extra.TO_PATH);

                        if((null == filename) || filename.isEmpty())
                        {
                            // No cache filename.
                        }
                        else if((null == fromUri) || fromUri.isEmpty())
                        {
                            // No source URI.
                        }
                        else if((null == toPath) || toPath.isEmpty())
                        {
                            // No target path.
                        }
                        else {
                            Intent saveAsyncIntent = new Intent();

                            saveAsyncIntent.setAction("com.fenneto.bestcarsound.AudioCacheUpdater.action.SET_DOWNLOADED");
                            saveAsyncIntent.setClass(AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (null != intent) {
                                saveAsyncIntent.putExtras(intent.getExtras());
                            }

                            saveAsyncIntent.putExtra("com.fenneto.bestcarsound.extra.AUDIO_CACHE_FILENAME", filename);
                            saveAsyncIntent.putExtra("com.fenneto.bestcarsound.extra.KEY", fromUri);
                            saveAsyncIntent.putExtra("com.fenneto.bestcarsound.extra.PATH", toPath);

                            // Started with startForegroundService, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveAsyncIntent);
                        }
                    }
                }//fromUri not null or empty.
            }

            else if ( "com.fenneto.bestcarsound.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                final String fromUri = intent.getStringExtra(Extra.FROM_URI);

                if( (null != fromUri) && (fromUri.length() > 0) )
                {
                    if( isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri) )
                    {
                        // A missing byte count reads as 0.
                        final long progressBytes = intent.getLongExtra("com.fenneto.bestcarsound.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.fenneto.bestcarsound.extra.TOTAL_BYTES", 0);

                        // The notification shows only the last path component. Example:
                        // "/cache/track.mp3" gives "track.mp3", a path with only backslashes
                        // splits on the last backslash, and a path with neither separator is shown
                        // whole.
                        String shortName = "";
                        String filePath = intent.getStringExtra(Extra.TO_PATH);
                        if( filePath != null )
                        {
                            int indexOfSlash = filePath.lastIndexOf('/');
                            if(indexOfSlash < 0)
                            {
                                indexOfSlash = filePath.lastIndexOf('\\');
                            }

                            if(indexOfSlash >= 0)
                            {
                                shortName = filePath.substring(indexOfSlash + 1);
                            }
                            else
                                shortName = filePath;
                        }//filePath

                        // Byte counts are cast to int for setProgress, and the bar is not
                        // indeterminate.
                        final Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification and does not add a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }//fromUri not null or empty.
            }//PROGRESS

            else if ( "com.fenneto.bestcarsound.FileDownloader.broadcast.CANCELLED".equals(action) )
            {
                final String fromUri = intent.getStringExtra(Extra.FROM_URI);
                if( (null != fromUri) && (fromUri.length() > 0) )
                {
                    if( isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri) )
                    {
                        // Only the status changes here; the cached flag stays as it was.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Same bookkeeping as DOWNLOADED: leave the pending set, decrement, and at
                        // zero save if changed and leave the foreground.
                        if( isCurrent || AudioCacheService.this.isPending(fromUri))
                        {
                            if(null != AudioCacheService.this.pendingDownloads) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }//fromUri not null or empty.
            }//CANCELLED

            else if ( "com.fenneto.bestcarsound.FileDownloader.broadcast.ERROR".equals(action) )
            {
                final String fromUri = intent.getStringExtra(Extra.FROM_URI);
                if( (null != fromUri) && (fromUri.length() > 0) )
                {
                    if( isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri) )
                    {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty message is re-sent with the URI, the same as
                        // broadcastErrorMessage would send. Otherwise the generic error with an
                        // empty FILE is sent.
                        final String errorMessage = intent.getStringExtra(Extra.ERROR_MESSAGE);

                        if( (null != errorMessage) && (errorMessage.length() > 0) )
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(Broadcast.ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra(Extra.ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(Extra.FILE, fromUri);

                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            AudioCacheService.this.broadcastError();
                        }

                        if( isCurrent || AudioCacheService.this.isPending(fromUri))
                        {
                            if(null != AudioCacheService.this.pendingDownloads) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }//is current
                }//fromUri not null or empty.
            }//ERROR

        }//onReceive
    }//FileDownloaderReceiver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver(){}

        //// Broadcast Handling ////

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are matched against savingFilename, so an outcome for any other name is
            // ignored and leaves the current save's state alone. Each outcome clears
            // savingFilename and then starts the queued load, if there is one.
            final String action = intent.getAction();

            if("com.fenneto.bestcarsound.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filenameSaved = intent.getStringExtra(Extra.FILENAME);
                if( (null != filenameSaved) && filenameSaved.equals(AudioCacheService.this.savingFilename) )
                {
                    // Only SAVED moves this stamp, to the time the save started, so changes made
                    // while the saver was writing still count as unsaved. After CANCELLED or ERROR
                    // the cache still counts as changed, so the next saveIfChanged or
                    // ONLY_IF_CHANGED request tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    AudioCacheService.this.broadcastSaved(filenameSaved);

                    // Clear out the saving filename.
                    AudioCacheService.this.savingFilename = "";

                    // Start a load that was queued while saving.
                    if( (null != AudioCacheService.this.queuedLoadFilename) && (AudioCacheService.this.queuedLoadFilename.length() > 0) )
                    {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadFilename);

                        // Clear the queued filename.
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }//SAVED
            else if("com.fenneto.bestcarsound.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filenameCancelled = intent.getStringExtra(Extra.FILENAME);
                if( (null != filenameCancelled) && filenameCancelled.equals(AudioCacheService.this.savingFilename) )
                {
                    // A cancelled save leaves lastSaveTime unchanged.
                    AudioCacheService.this.broadcastCancelled(filenameCancelled);

                    // Clear out the saving filename.
                    AudioCacheService.this.savingFilename = "";

                    // Start a load that was queued while saving.
                    if( (null != AudioCacheService.this.queuedLoadFilename) && (AudioCacheService.this.queuedLoadFilename.length() > 0) )
                    {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadFilename);

                        // Clear the queued filename.
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }//CANCELLED
            else if("com.fenneto.bestcarsound.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filenameWithError = intent.getStringExtra(Extra.FILENAME);
                if( (null != filenameWithError) && filenameWithError.equals(AudioCacheService.this.savingFilename) )
                {
                    // The error broadcast carries no filename or message.
                    AudioCacheService.this.broadcastError();

                    // Clear out the saving filename.
                    AudioCacheService.this.savingFilename = "";

                    // Start a load that was queued while saving.
                    if( (null != AudioCacheService.this.queuedLoadFilename) && (AudioCacheService.this.queuedLoadFilename.length() > 0) )
                    {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadFilename);

                        // Clear the queued filename.
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }//ERROR

        }//onReceive

    }//AudioCacheSaverReceiver

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver(){}

        //// Broadcast Handling ////

        @Override
        public void onReceive(Context context, Intent intent) {
            // MERGE_AND_DELETE marks a result from loadAndMerge, and those are kept apart from
            // plain loads started by startLoading.
            final String action = intent.getAction();

            if("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filenameLoaded = intent.getStringExtra(Extra.FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.MERGE_AND_DELETE", false);

                if( (null != filenameLoaded) && (filenameLoaded.length() > 0) )
                {
                    boolean merged = false;
                    boolean loaded = false;

                    if(mergeAndDelete)
                    {
                        // Merging applies only when a map is registered under the loaded name and
                        // that name is not the current cache. The current contents go into the
                        // loaded map, which then becomes current under currentFilename.
                        if( ! filenameLoaded.equals(AudioCacheService.this.currentFilename))
                        {
                            final AudioCacheMap mergeInCacheMap = AudioCacheService.getMap(filenameLoaded);
                            if(null != mergeInCacheMap)
                            {
                                if(null != mergeInCacheMap)
                                {
                                    mergeInCacheMap.deleteListener = AudioCacheService.this.deleteCallback;
                                    mergeInCacheMap.statusListener = AudioCacheService.this.mapStatusListener;

                                    // Example: current cache "b" holds URI x and the loaded "a"
                                    // holds URI y. After the merge the map that was "a" holds both
                                    // x and y and is registered as "b".
                                    if((mergeInCacheMap != AudioCacheService.this.cacheMap) && (null != AudioCacheService.this.cacheMap))
                                    {
                                        mergeInCacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }

                                    AudioCacheService.this.cacheMap = mergeInCacheMap;

                                    AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }

                                merged = true;

                                // Delete the just-loaded cache.
                                File file = AudioCacheService.this.getFileStreamPath(filenameLoaded);
                                final String filePath = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                        }

                                    });
                                    deleteTask.execute(filePath);
                                }

                                // Marked as not found so loadAndMerge never requests this name
                                // again, now that its contents have moved into the current cache.
                                markNotFound(AudioCacheService.this, filenameLoaded);

                                // Also clean up the map.

                                if(null != AudioCacheService.cacheMaps) {
                                    // The loaded name no longer has its own map once its entries
                                    // have moved into the current cache.
                                    AudioCacheService.cacheMaps.remove(filenameLoaded);
                                }
                            }
                        }
                    }//mergeAndDelete
                    else
                    {
                        // A plain load counts only if its file is still current, and
                        // setCurrentFile with true folds whatever the placeholder map gathered
                        // into the loaded map. A load for a cache that was switched away from is
                        // ignored here and leaves loadingFilename as it was.
                        if(filenameLoaded.equals(AudioCacheService.this.currentFilename))
                        {
                            loaded = true;

                            AudioCacheService.this.setCurrentFile(filenameLoaded, true);

                            // Clear the queued filename.
                            if(filenameLoaded.equals(AudioCacheService.this.queuedLoadFilename))
                            {
                                AudioCacheService.this.queuedLoadFilename = "";
                            }
                        }
                    }

                    // Stamping lastChangeTime makes needsSave true, so merged or freshly adopted
                    // contents get saved by the next saveIfChanged. loadingFilename is cleared
                    // only for a plain load, since merge loads never set it.
                    if( loaded || merged )
                    {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filenameLoaded);

                        if( loaded )
                        {
                            // Clear out the loading filename.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }

            }//LOADED
            else if("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filenameCancelled = intent.getStringExtra(Extra.FILENAME);
                // Only the plain load in progress is cancelled; a matching name broadcasts
                // CANCELLED and frees loadingFilename.
                if( (null != filenameCancelled) && filenameCancelled.equals(AudioCacheService.this.loadingFilename) )
                {
                    AudioCacheService.this.broadcastCancelled(filenameCancelled);

                    // Clear out the loading filename.
                    AudioCacheService.this.loadingFilename = "";
                }
            }//CANCELLED
            else if("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filenameNotFound = intent.getStringExtra(Extra.FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.MERGE_AND_DELETE", false);

                // A missing merge source is flagged so later loadAndMerge calls skip it; nothing
                // is broadcast. A missing file for the plain load in progress is reported as the
                // generic error.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filenameNotFound);
                }
                else if( (null != filenameNotFound) && filenameNotFound.equals(AudioCacheService.this.loadingFilename) )
                {
                    // Treat this like an ERROR.
                    AudioCacheService.this.broadcastError();

                    // Clear out the loading filename.
                    AudioCacheService.this.loadingFilename = "";
                }
            }//FILE_NOT_FOUND
            else if("com.fenneto.bestcarsound.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filenameWithError = intent.getStringExtra(Extra.FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without a broadcast; only an error for the
                // plain load in progress is reported and frees loadingFilename.
                if(!mergeAndDelete)
                {
                    if( (null != filenameWithError) && filenameWithError.equals(AudioCacheService.this.loadingFilename))
                    {
                        AudioCacheService.this.broadcastError();

                        // Clear out the loading filename.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }//ERROR

        }//onReceive

    }//AudioCacheLoaderReceiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver(){}

        //// Broadcast Handling ////

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from AudioCacheUpdater use the KEY and PATH extras it was given, not
            // FROM_URI and TO_PATH.
            final String action = intent.getAction();

            if("com.fenneto.bestcarsound.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.fenneto.bestcarsound.extra.KEY");
                if( (null != fromUri) && (fromUri.length() > 0) )
                {
                    final String toPath = intent.getStringExtra("com.fenneto.bestcarsound.extra.PATH");

                    // The downloader's original extras were copied into the updater intent, so the
                    // autoplay flag and PendingIntent come back here.
                    boolean autoplay = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenneto.bestcarsound.extra.AUTOPLAY_INTENT");
                        if( null != autoplayIntent )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                                // Didn't start the activity.
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; a pending URI also leaves the pending
                    // set and lowers activeDownloads, with the same save-and-stop step at zero.
                    if(AudioCacheService.this.isPending(fromUri))
                    {
                        if(null != AudioCacheService.this.pendingDownloads) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }//SAVED
            else if("com.fenneto.bestcarsound.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.fenneto.bestcarsound.extra.KEY");
                if( (null != fromUri) && (fromUri.length() > 0) )
                {
                    // A cancelled update only does the pending bookkeeping; nothing is broadcast
                    // and the current map is not touched.
                    if(AudioCacheService.this.isPending(fromUri))
                    {
                        if(null != AudioCacheService.this.pendingDownloads) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            }//CANCELLED
            else if("com.fenneto.bestcarsound.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.fenneto.bestcarsound.extra.KEY");
                if( (null != fromUri) && (fromUri.length() > 0) )
                {
                    // As with CANCELLED, an updater error only clears the pending entry and the
                    // counter, with no broadcast.
                    if(AudioCacheService.this.isPending(fromUri))
                    {
                        if(null != AudioCacheService.this.pendingDownloads) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            }//ERROR

        }//onReceive

    }//AudioCacheUpdaterReceiver

}//AudioCacheService
