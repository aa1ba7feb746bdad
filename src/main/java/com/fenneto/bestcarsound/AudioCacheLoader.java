/*
 * Runs on an IntentService worker thread, so loads queue one after another and never block the
 * caller. The result goes back only through a local broadcast. MERGE_AND_DELETE is not acted on
 * here; it is echoed so the receiver can decide.
 */
package com.fenneto.bestcarsound;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.fenneto.bestcarsound.AudioCacheLoader.broadcast." + result,
                new Intent().putExtra(AudioCacheService.Extra.FILENAME, filename)
                        .putExtra("com.fenneto.bestcarsound.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.fenneto.bestcarsound.extra.MERGE_AND_DELETE", false)));
    }
}
