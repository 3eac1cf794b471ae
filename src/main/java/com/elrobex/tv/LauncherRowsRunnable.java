/*
 * Holds a Context and runs LauncherRows.runLoadCachedApps for kind 0 or
 * LauncherRows.runRequestWatchNext for any other kind.
 */
package com.elrobex.tv;

import android.content.Context;

public final class LauncherRowsRunnable implements Runnable {

    public final int kind;
    public final Context context;

    public LauncherRowsRunnable(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {

        case 0:
            LauncherRows.runLoadCachedApps(this.context);
            break;

        default:
            LauncherRows.runRequestWatchNext(this.context);
            break;
        }
    }
}
