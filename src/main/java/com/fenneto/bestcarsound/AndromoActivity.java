/*
 * Base class that the player screens extend; it adds nothing to Activity beyond a nested helper
 * that asks whether an activity has a parent intent.
 */
package com.fenneto.bestcarsound;

import android.app.Activity;

/**
 * The app's base screen.
 */
public class AndromoActivity extends Activity {

    public static class ParentChecker {
        /**
         * Whether the activity names a parent it can navigate up to.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }
    }
}
