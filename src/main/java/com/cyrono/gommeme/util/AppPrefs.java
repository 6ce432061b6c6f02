/*
 * Stores the app's flags and settings as ints in the default SharedPreferences. Booleans are kept
 * as 0 or 1, and each getter passes its own default for when the key has never been written.
 */
package com.cyrono.gommeme.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    /**
     * apply() writes asynchronously, but later reads on the same SharedPreferences instance
     * already see the new value.
     */
    private static void putPrefInt(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static int getPrefInt(Context context, String key, int defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defValue);
    }

    public static boolean shouldShowMainGuide(Context context) {
        // A missing key reads as 0, so each guide counts as unseen until its mark method stores 1.
        // The same holds for the make and mix guides below.
        return getPrefInt(context, "GUIDE_MAIN", 0) == 0;
    }

    public static void markMainGuideShown(Context context) {
        putPrefInt(context, "GUIDE_MAIN", 1);
    }

    public static boolean shouldShowMakeGuide(Context context) {
        return getPrefInt(context, "GUIDE_MAKE", 0) == 0;
    }

    public static void markMakeGuideShown(Context context) {
        putPrefInt(context, "GUIDE_MAKE", 1);
    }

    public static boolean shouldShowMixGuide(Context context) {
        return getPrefInt(context, "GUIDE_MIX", 0) == 0;
    }

    public static void markMixGuideShown(Context context) {
        putPrefInt(context, "GUIDE_MIX", 1);
    }

    public static void setCameraFacingFront(Context context, boolean front) {
        // Front is stored as 1 and back as 0.
        putPrefInt(context, "CAMERA_FACING_FRONT", front ? 0x1 : 0x0);
    }

    public static boolean isCameraFacingFront(Context context) {
        // The default is 1, so the front camera counts as selected until the user saves a choice.
        return getPrefInt(context, "CAMERA_FACING_FRONT", 0x1) == 0x1;
    }

    public static int getEncodingQuality(Context context) {
        // Quality defaults to 0 and time defaults to 1. Both values are stored and returned
        // without any range check.
        return getPrefInt(context, "ENCODING_QUALITY", 0);
    }

    public static void setEncodingQuality(Context context, int quality) {
        putPrefInt(context, "ENCODING_QUALITY", quality);
    }

    public static int getEncodingTime(Context context) {
        return getPrefInt(context, "ENCODING_TIME", 1);
    }

    public static void setEncodingTime(Context context, int time) {
        putPrefInt(context, "ENCODING_TIME", time);
    }
}
