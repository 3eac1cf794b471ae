/*
 * Runs one HomeLauncherHelper step for a stored activity, chosen by kind.
 */
package com.elrobex.tv;

import android.app.Activity;

public final class HomeLauncherRunnable implements Runnable {

    public final int kind;
    public final Activity activity;

    public HomeLauncherRunnable(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 0 shows the status after settings, 1 the force confirmation, 2 the background restore
        // and 3 the restore confirmation. Any other kind runs the background force.
        switch (this.kind) {

        case 0:
            HomeLauncherHelper.showStatusAfterSettings(this.activity);
            break;

        case 1:
            HomeLauncherHelper.showForceConfirm(this.activity);
            break;

        case 2:
            HomeLauncherHelper.restoreDefaultInBackground(this.activity);
            break;

        case 3:
            HomeLauncherHelper.showRestoreConfirm(this.activity);
            break;

        default:
            HomeLauncherHelper.forceHomeInBackground(this.activity);
            break;
        }
    }
}
