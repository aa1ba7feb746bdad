/*
 * Reports whether a connected network exists, using the static context set at application start.
 */
package com.fenneto.bestcarsound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    /**
     * The application context, handed over by BestCarSoundApplication at start.
     */
    static Context appContext;

    static boolean isNetworkAvailable() {
        // A call made before appContext is set throws NullPointerException here.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
