/*
 * Calls one of five static MainActivity steps on a stored activity, chosen by kind.
 */
package com.elrobex.tv;

public final class MainActivityRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // 0 starts the APK update, 1 restores WebView focus, 2 ensures the hub session and
        // refreshes, and 3 prompts to set the app as home. Any other kind runs the update check
        // after the hub.
        switch (this.kind) {

        case 0:
            MainActivity.startApkUpdate(this.activity);
            break;

        case 1:
            MainActivity.restoreWebViewFocus(this.activity);
            break;

        case 2:
            MainActivity.ensureHubSessionAndRefresh(this.activity);
            break;

        case 3:
            MainActivity.promptSetAsHome(this.activity);
            break;

        default:
            MainActivity.checkUpdateAfterHub(this.activity);
            break;
        }
    }
}
