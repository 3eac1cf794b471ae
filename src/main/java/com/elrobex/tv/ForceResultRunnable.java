/*
 * Delivers a ForceHomeLauncher.Result to HomeLauncherHelper for display on the stored activity.
 * Kind 0 shows it as a restore result, and any other kind shows it as a force result.
 */
package com.elrobex.tv;

import android.app.Activity;

public final class ForceResultRunnable implements Runnable {

    public final int kind;
    public final Activity activity;
    public final ForceHomeLauncher.Result result;

    public ForceResultRunnable(Activity activity, ForceHomeLauncher.Result result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {

        case 0:
            HomeLauncherHelper.showRestoreResult(this.activity, this.result);
            break;

        default:
            HomeLauncherHelper.showForceResult(this.activity, this.result);
            break;
        }
    }
}
