/*
 * Persists an in-memory cache map from a foreground IntentService, so the write is queued on a
 * worker thread. Results go out as local broadcasts. The static helpers here are also used by the
 * loader and updater services.
 */
package com.fenneto.bestcarsound;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, in the
 * foreground, and broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Kept apart from AudioCacheUpdater's 3, so each service holds its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground for each start.
     * Uses the channel AudioCacheService creates.
     */
    static void showForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so startForeground runs on every start rather
        // than when the worker reaches the intent.
        showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        // No map is registered under that name, so nothing is written and CANCELLED is reported.
        if (null == map) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast(this, "com.fenneto.bestcarsound.AudioCacheSaver.broadcast." + result,
                new Intent().putExtra(AudioCacheService.Extra.FILENAME, filename));
    }

    /**
     * Sends a local broadcast of the action, in the default category, carrying the extras given.
     */
    static void broadcast(Context context, String action, Intent extras) {
        // Receivers must list CATEGORY_DEFAULT in their filter, as the player screen's playlist
        // filter does; LocalBroadcastManager keeps delivery inside this process.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification; IntentService reaches onDestroy once its queue is
        // drained.
        stopForeground(true);
        super.onDestroy();
    }
}
