/*
 * Launches a device settings screen by trying a fixed, ordered list of intents and starting the
 * first one that resolves. If none can be started, it shows a short toast instead. Callers use the
 * stateless INSTANCE singleton.
 */
package com.elrobex.tv;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import kotlin.collections.ArraysKt;

/**
 * Opens the Android Settings panel, trying several known settings intents in turn.
 */
public final class AndroidSettingsHelper {

    public static final AndroidSettingsHelper INSTANCE = new AndroidSettingsHelper();

    private AndroidSettingsHelper() {
    }

    public final void open(Activity activity) {
        Intent action;
        // Candidates are tried in array order: the generic settings actions come first, then
        // explicit activities in the Android TV settings package.
        for (Intent attempt : ArraysKt.toList(new Intent[]{
                new Intent("android.settings.SETTINGS"),
                new Intent("android.settings.SETTINGS"),
                new Intent("android.settings.DEVICE_INFO_SETTINGS"),
                new Intent().setClassName("com.android.tv.settings", "com.android.tv.settings.MainSettings"),
                new Intent().setClassName("com.android.tv.settings", "com.android.tv.settings.TvSettingsActivity")
        })) {
            try {
                // addFlags changes the candidate Intent itself and returns it, so the same object
                // is resolved and started.
                action = attempt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A null from resolveActivity means no installed activity handles the intent, so
                // the loop moves on without calling startActivity. A start that still throws is
                // swallowed, and the next candidate is tried.
                if (action.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(action);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        // Reached only when no candidate resolved and started.
        Toast.makeText(
                activity,
                AppResources.string.open_android_settings_failed,
                Toast.LENGTH_SHORT).show();
    }
}
