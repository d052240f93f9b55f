// Stand-in for the AppRater library (not served): counts launches and days in a SharedPreferences
// file and, once both are past their thresholds, asks once for a rating (a dialog whose "Rate"
// button opens the app's store page).
package org.codechimp.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class AppRater {
    private static final String PREFS = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    private AppRater() {
    }

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0) == 0 ? now : prefs.getLong(FIRST_LAUNCH, 0);
        boolean ask = context instanceof Activity
                && launches >= LAUNCHES_UNTIL_PROMPT
                && now >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
        // Writing ask as the dont-show flag means any shown dialog is the last one, whatever the
        // answer; the library sets that flag from the dialog's buttons and also offers a Later
        // choice.
        prefs.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch)
                .putBoolean(DONT_SHOW_AGAIN, ask).apply();
        if (ask) {
            CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            new AlertDialog.Builder(context)
                    .setTitle("Rate " + appName)
                    .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                    .setPositiveButton("Rate", (dialog, which) -> {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // no store app on this device
                        }
                    })
                    .setNegativeButton("No, thanks", null)
                    .show();
        }
    }
}
