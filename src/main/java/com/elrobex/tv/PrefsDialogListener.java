/*
 * Dialog click listener that passes the click, together with a stored SharedPreferences and
 * activity, to HomeLauncherHelper.onSetHomePromptClicked.
 */
package com.elrobex.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class PrefsDialogListener implements DialogInterface.OnClickListener {

    public final SharedPreferences prefs;
    public final Activity activity;

    /**
     * The constructor takes the activity first and the preferences second, while the handler takes
     * the preferences first.
     */
    public PrefsDialogListener(Activity activity, SharedPreferences sharedPreferences) {
        this.prefs = sharedPreferences;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        HomeLauncherHelper.onSetHomePromptClicked(this.prefs, this.activity, dialogInterface, which);
    }
}
