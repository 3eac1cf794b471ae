/*
 * Calls one of four static ApkUpdateHelper steps on a stored helper, chosen by the integer kind
 * fixed at construction.
 */
package com.elrobex.tv;

public final class ApkUpdateRunnable implements Runnable {

    public final int kind;
    public final ApkUpdateHelper helper;

    public ApkUpdateRunnable(ApkUpdateHelper apkUpdateHelper, int kind) {
        this.kind = kind;
        this.helper = apkUpdateHelper;
    }

    @Override
    public final void run() {
        // Kinds 0, 1 and 2 map to the hub-ready check, the settings check and the background
        // download. Any other value reinjects the update button.
        switch (this.kind) {

        case 0:
            ApkUpdateHelper.runHubReadyCheck(this.helper);
            break;

        case 1:
            ApkUpdateHelper.runSettingsCheck(this.helper);
            break;

        case 2:
            ApkUpdateHelper.downloadApkInBackground(this.helper);
            break;

        default:
            ApkUpdateHelper.reinjectUpdateButton(this.helper);
            break;
        }
    }
}
