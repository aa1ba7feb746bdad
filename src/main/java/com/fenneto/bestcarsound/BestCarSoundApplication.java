/*
 * Hands the application context to NetworkUtils when the process starts, before any activity runs.
 */
package com.fenneto.bestcarsound;

import android.app.Application;

public class BestCarSoundApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.appContext = getApplicationContext();
    }
}
