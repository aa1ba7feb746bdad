/*
 * Records a finished download against a cache file other than the one in use, from a foreground
 * IntentService worker. The registered in-memory map is preferred, so that map and the file stay
 * in step. Otherwise the file's map is loaded, or started empty when the file is missing.
 */
package com.fenneto.bestcarsound;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is cached at PATH
 * and DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, else in the file's own map,
 * which is then saved. Broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.fenneto.bestcarsound.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.fenneto.bestcarsound.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.fenneto.bestcarsound.extra.KEY");
        final String path = intent.getStringExtra("com.fenneto.bestcarsound.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (null == map) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setCached(key, true);
            // Only the name is kept, because AudioCacheMap rebuilds paths against its own
            // directory: "/x/audio_cache/ab.mp3" is stored as "ab.mp3".
            map.setFilename(key, new File(path).getName());
            // Status is set last, so a status listener already finds the item cached and carrying
            // its file name.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The incoming intent serves as the extras, so the broadcast carries KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        AudioCacheSaver.broadcast(this, "com.fenneto.bestcarsound.AudioCacheUpdater.broadcast." + result, intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
