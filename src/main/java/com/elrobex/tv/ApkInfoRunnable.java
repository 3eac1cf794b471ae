/*
 * Carries an ApkUpdateHelper and an ApkInfo and, when run, passes both to one of two
 * ApkUpdateHelper handlers chosen by kind.
 */
package com.elrobex.tv;

public final class ApkInfoRunnable implements Runnable {

    public final int kind;
    public final ApkUpdateHelper helper;
    public final ApkUpdateHelper.ApkInfo info;

    public ApkInfoRunnable(ApkUpdateHelper apkUpdateHelper, ApkUpdateHelper.ApkInfo apkInfo, int kind) {
        this.kind = kind;
        this.helper = apkUpdateHelper;
        this.info = apkInfo;
    }

    @Override
    public final void run() {
        // Kind 0 handles hub-ready info. Every other value goes to the settings-check result
        // handler, so an unexpected kind still runs that handler.
        switch (this.kind) {

        case 0:
            ApkUpdateHelper.handleHubReadyInfo(this.helper, this.info);
            break;

        default:
            ApkUpdateHelper.handleSettingsCheckResult(this.helper, this.info);
            break;
        }
    }
}
