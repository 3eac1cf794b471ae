/*
 * Packs one apps-row request into a Runnable for a queue; run only forwards the stored context and
 * force flag to LauncherRows.runRequestApps.
 */
package tasks;

import android.content.Context;

import com.elrobex.tv.LauncherRows;

/** Builds and publishes the apps row on the LauncherRows worker. */
public final class RequestAppsTask implements Runnable {

    public final Context context;
    public final boolean force;

    public RequestAppsTask(Context context, boolean force) {
        this.context = context;
        this.force = force;
    }

    @Override
    public final void run() {
        LauncherRows.runRequestApps(context, force);
    }
}
