/*
 * ThreadFactory that leaves creating each worker thread to LauncherRows.newWorkerThread.
 */
package com.elrobex.tv;

import java.util.concurrent.ThreadFactory;

public final class LauncherThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        return LauncherRows.newWorkerThread(runnable);
    }
}
