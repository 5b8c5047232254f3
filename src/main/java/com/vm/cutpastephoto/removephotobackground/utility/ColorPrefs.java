/*
 * Reads and writes the app's editing settings through static calls on one private
 * SharedPreferences file, with one key per setting. Each setter uses commit(), which writes to
 * disk synchronously on the calling thread, and its success flag is ignored. Each getter passes
 * the default returned when the key was never written.
 */
package com.vm.cutpastephoto.removephotobackground.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and counters, kept in SharedPreferences.
 */
public class ColorPrefs {
    private static final String PREFS_NAME = "color_prefs";

    /**
     * Looked up on every call rather than held in a field, so callers only need some Context and
     * no setup order is required.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt("launch_count", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt("launch_count", count).commit();
    }

    public static boolean isMagnifyCutEnabled(Context context) {
        // The three toggles default to true, so a fresh install has both magnifiers and the hints
        // on; HomeTest's settings test turns two off and checks that the third stays on.
        return prefs(context).getBoolean("magnify_cut", true);
    }

    public static void setMagnifyCutEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("magnify_cut", enabled).commit();
    }

    public static boolean isMagnifyAdvEditEnabled(Context context) {
        return prefs(context).getBoolean("magnify_adv_edit", true);
    }

    public static void setMagnifyAdvEditEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("magnify_adv_edit", enabled).commit();
    }

    public static boolean isScreenHintsEnabled(Context context) {
        return prefs(context).getBoolean("screen_hints", true);
    }

    public static void setScreenHintsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("screen_hints", enabled).commit();
    }

    /**
     * 0 smart, 1 straight, 2 circle, 3 rectangle.
     */
    public static int getCutStyle(Context context) {
        // An unset key reads as 0, the smart cut.
        return prefs(context).getInt("cut_style", 0);
    }

    public static void setCutStyle(Context context, int style) {
        // Any int is stored unchecked and read back as it was given.
        prefs(context).edit().putInt("cut_style", style).commit();
    }

    /**
     * The cut outline's colour; 0 when none was chosen.
     */
    public static int getCutColor(Context context) {
        // A stored 0 reads the same as no choice, since 0 is also the default.
        return prefs(context).getInt("cut_color", 0);
    }

    public static void saveCutColor(Context context, int color) {
        prefs(context).edit().putInt("cut_color", color).commit();
    }

    /**
     * The colour last chosen in the background panel's picker; 0 when none was.
     */
    public static int getColor(Context context) {
        // Same rule as the cut colour: 0 means either unset or a saved 0.
        return prefs(context).getInt("color", 0);
    }

    public static void saveColor(Context context, int color) {
        prefs(context).edit().putInt("color", color).commit();
    }
}
