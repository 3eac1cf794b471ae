/*
 * Runs one NativeBridge action on a stored bridge. Kind 0 runs the home-launcher help, 1
 * runOpenAndroidSettings, 2 runOpenSettings, and any other kind runOpenLocalHome.
 */
package com.elrobex.tv;

public final class NativeBridgeRunnable implements Runnable {

    public final int kind;
    public final NativeBridge bridge;

    public NativeBridgeRunnable(NativeBridge nativeBridge, int kind) {
        this.kind = kind;
        this.bridge = nativeBridge;
    }

    @Override
    public final void run() {
        switch (this.kind) {

        case 0:
            NativeBridge.runHomeLauncherHelp(this.bridge);
            break;

        case 1:
            NativeBridge.runOpenAndroidSettings(this.bridge);
            break;

        case 2:
            NativeBridge.runOpenSettings(this.bridge);
            break;

        default:
            NativeBridge.runOpenLocalHome(this.bridge);
            break;
        }
    }
}
