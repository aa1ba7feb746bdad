/*
 * Reads two screen facts from a context's resources: whether the smallest width reaches 600 dp,
 * and the current display width in pixels.
 */
package com.fenneto.bestcarsound;

import android.content.Context;

public class ScreenUtils {

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
