/*
 * Packs a NativeBridge, a string and an int kind so that one of three static NativeBridge calls
 * runs later, only when run is called; the bridge and the string are passed on unchanged.
 */
package com.elrobex.tv;

public final class BridgeCallRunnable implements Runnable {
    public final int kind;
    public final NativeBridge bridge;
    public final String argument;

    public BridgeCallRunnable(final NativeBridge bridge, final String argument, final int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Only 0 and 1 are matched by value; every other kind, negatives included, falls to
        // runOpenHub, so an unexpected kind still makes a call.
        switch (this.kind) {
            case 0: {
                NativeBridge.computeHomeLauncherStatus(this.bridge, this.argument);
                break;
            }
            case 1: {
                NativeBridge.computeHubSession(this.bridge, this.argument);
                break;
            }
            default: {
                NativeBridge.runOpenHub(this.bridge, this.argument);
                break;
            }
        }
    }
}
