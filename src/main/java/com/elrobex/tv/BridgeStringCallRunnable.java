/*
 * Defers one of three NativeBridge result calls, each given the bridge and the two strings in
 * stored order: kind 0 picks postHomeLauncherStatusResult, kind 1 picks postHubFetchResult, and
 * any other value picks postHubSessionResult. The four-argument constructor takes the kind
 * explicitly, while the three-argument one fixes it to 0.
 */
package com.elrobex.tv;

public final class BridgeStringCallRunnable implements Runnable {
    public final int kind;
    public final String first;
    public final String second;
    public final NativeBridge bridge;

    public BridgeStringCallRunnable(final String first, final String second, final NativeBridge bridge, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // The default branch takes every kind except 0 and 1, negatives included.
        switch (this.kind) {
            case 0: {
                final String first = this.first;
                final String second = this.second;
                NativeBridge.postHomeLauncherStatusResult(this.bridge, first, second);
                break;
            }
            case 1: {
                final NativeBridge bridge = this.bridge;
                final String first2 = this.first;
                final String second2 = this.second;
                NativeBridge.postHubFetchResult(bridge, first2, second2);
                break;
            }
            default: {
                final NativeBridge bridge2 = this.bridge;
                final String first3 = this.first;
                final String second3 = this.second;
                NativeBridge.postHubSessionResult(bridge2, first3, second3);
                break;
            }
        }
    }

    /**
     * Acts as the four-argument constructor with kind 0, so run goes to
     * postHomeLauncherStatusResult; the bridge comes first here but last there.
     */
    public BridgeStringCallRunnable(final NativeBridge bridge, final String first, final String second) {
        this.kind = 0;
        this.bridge = bridge;
        this.first = first;
        this.second = second;
    }
}
