/*
 * Starts an activity by the class name given as a string, resolved in the caller's own package.
 */
package com.fenneto.bestcarsound;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {

    public static void launch(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
