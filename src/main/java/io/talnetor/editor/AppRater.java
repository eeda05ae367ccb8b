/*
 * Shows a one-time dialog that invites the user to rate the app. showRatePromptIfDue checks and
 * sets a private preference flag, then builds the dialog on the UI thread. Its positive button
 * calls openStorePage, which opens the store's page for this package and, when no activity handles
 * the market link, the same page on the web store.
 */
package io.talnetor.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user once to rate the app on its store page.
 */
public final class AppRater {

    private AppRater() {
    }

    /**
     * Shows the rating prompt unless it has been shown before.
     */
    public static void showRatePromptIfDue(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("rater", Activity.MODE_PRIVATE);

        if (preferences.getBoolean("asked", false)) {
            return;
        }

        // The flag is saved before the dialog appears, so the prompt counts as shown even if the
        // activity finishes before it can display, or the user dismisses it with the later button.
        preferences.edit().putBoolean("asked", true).apply();

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.rate_title)
                        .setMessage(activity.getString(R.string.rate_message, activity.getString(R.string.app_name)))
                        .setPositiveButton(R.string.rate_button, (dialog, button) -> openStorePage(activity))
                        .setNegativeButton(R.string.rate_later_button, null)
                        .show();
            }
        });
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException noStore) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
