/*
 * Test helper that registers one LocalBroadcastManager receiver for the given actions and keeps
 * every intent it receives. Local broadcasts arrive on the main looper, so tests call await both
 * to flush pending broadcasts and to wait for background work. close must be called, or the
 * receiver stays registered with the application's manager.
 */
package com.fenneto.bestcarsound;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the local broadcasts of the given actions, in the order they arrive. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();
    private final LocalBroadcastManager manager;

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent that carries CATEGORY_DEFAULT matches only if the filter lists it; intents
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps the last dotted segment, so ...FileDownloader.broadcast.PROGRESS becomes PROGRESS.
        for (Intent intent : received) actions.add(intent.getAction().replaceAll(".*\\.", ""));
        return actions;
    }

    Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            // The leading dot matters: a bare endsWith("LOADED") would also match DOWNLOADED.
            if (received.get(i).getAction().endsWith("." + action)) return received.get(i);
        }
        return null;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void close() {
        manager.unregisterReceiver(this);
    }
}
