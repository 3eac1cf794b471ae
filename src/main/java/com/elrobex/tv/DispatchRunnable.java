/*
 * Pairs an untyped receiver and payload with a kind and, when run, casts both to the types the
 * chosen static handler expects. It covers installing a downloaded APK, reporting a download
 * error, the two home-launcher dialogs and NativeBridge's quiet activity start.
 */
package com.elrobex.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object receiver;
    /**
     * Its type depends on kind: File for 0, Exception for 1, SharedPreferences for 2, String for
     * 3, and Intent otherwise. The receiver must match as well: ApkUpdateHelper, Activity or
     * NativeBridge. A wrong pairing only fails as a ClassCastException inside run.
     */
    public final Object payload;

    public DispatchRunnable(Object receiver, int kind, Object payload) {
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {

        case 0:
            ApkUpdateHelper.installDownloadedApk((ApkUpdateHelper) this.receiver, (File) this.payload);
            break;

        case 1:
            ApkUpdateHelper.showDownloadError((ApkUpdateHelper) this.receiver, (Exception) this.payload);
            break;

        case 2:
            HomeLauncherHelper.showSetAsHomePrompt((Activity) this.receiver, (SharedPreferences) this.payload);
            break;

        case 3:
            HomeLauncherHelper.showHelpDialog((Activity) this.receiver, (String) this.payload);
            break;

        default:
            NativeBridge.startActivityQuietly((NativeBridge) this.receiver, (Intent) this.payload);
            break;
        }
    }
}
