/*
 * Plays the system's role for the services the app starts in tests. runStartedServices drains
 * Robolectric's started-service queue, and run builds each service from its intent, starts it,
 * waits until it stops itself, then destroys it and lets its last broadcasts be delivered. Because
 * run blocks until stopSelf, a service that never stops itself makes the caller fail once await's
 * ten seconds pass.
 */
package com.fenneto.bestcarsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Does the host's part for the services the app starts: runs each one as Android would. */
final class Host {

    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists bindService's intents too: the tests create the cache service they bind.
            if (!intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) run(intent);
        }
    }

    /** Creates the service, starts it with the intent and destroys it once it has stopped itself. */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            Broadcasts.await(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            // One more looper pass delivers anything broadcast during onDestroy.
            Broadcasts.await(() -> true);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
