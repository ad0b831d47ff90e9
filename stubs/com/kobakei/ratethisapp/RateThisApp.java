/*
 * Small working replacement for the RateThisApp library, which no reachable registry serves. It
 * counts launches and keeps the first launch date in its own preferences; once both pass their
 * thresholds it asks for a rating. Rating opens the store page, "later" starts the count again and
 * "no thanks" stops asking.
 */
package com.kobakei.ratethisapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class RateThisApp {
    public static final String PREFS_NAME = "RateThisApp";
    public static final String KEY_INSTALL_DATE = "rta_install_date";
    public static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    public static final String KEY_OPT_OUT = "rta_opt_out";
    /**
     * The thresholds are fixed here and nothing can change them, while the library lets an app set
     * its own through RateThisApp.init with a Config.
     */
    public static final int LAUNCH_TIMES_THRESHOLD = 10;
    public static final long INSTALL_DAYS_THRESHOLD = 7;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Call on every launch, before showRateDialogIfNeeded. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = prefs(context);
        long days = (System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())) / 86400000L;
        if (prefs.getBoolean(KEY_OPT_OUT, false) || prefs.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES_THRESHOLD
                || days < INSTALL_DAYS_THRESHOLD) {
            return false;
        }
        // The dialog text is fixed English here, while the library takes its texts from string
        // resources that can be translated.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    openStore(context);
                })
                .setNeutralButton("Later", (dialog, which) -> prefs.edit().remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES).apply())
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean(KEY_OPT_OUT, true).apply())
                .show();
        return true;
    }

    private static void openStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
