/*
 * Lets callers read a theme attribute as another activity would see it. resolveTheme builds a
 * fresh theme from that activity's manifest style, and getAttributeValue looks an attribute up in
 * the result.
 */
package com.fenneto.bestcarsound;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * The theme the manifest gives the activity className, else the application's theme.
     */
    public static Resources.Theme resolveTheme(Context context, String className) {
        int themeId;
        try {
            themeId = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            themeId = context.getApplicationInfo().theme;
        }
        Resources.Theme theme = context.getResources().newTheme();
        // With force set to true, this style's values override any already in the new theme.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The resource the theme's attr names, 0 when it names none.
     */
    public static int getAttributeValue(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // Setting resolveRefs to true follows attribute references through to the final resource
        // id.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
