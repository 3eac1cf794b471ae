/*
 * Click listener for four settings-screen buttons. The action number fixed at construction picks
 * which static SettingsActivity method receives the click.
 */
package com.elrobex.tv;

import android.view.View;

public final class SettingsButtonListener implements View.OnClickListener {

    public final int action;
    public final SettingsActivity activity;

    public SettingsButtonListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // 0 calls checkForUpdate, 1 forceHomeLauncher and 2 restoreDefaultHome. Any other value
        // opens Android settings.
        switch (this.action) {

        case 0:
            SettingsActivity.checkForUpdate(this.activity, view);
            break;

        case 1:
            SettingsActivity.forceHomeLauncher(this.activity, view);
            break;

        case 2:
            SettingsActivity.restoreDefaultHome(this.activity, view);
            break;

        default:
            SettingsActivity.openAndroidSettings(this.activity, view);
            break;
        }
    }
}
