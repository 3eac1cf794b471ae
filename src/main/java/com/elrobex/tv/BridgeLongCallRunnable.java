/*
 * Holds a target object and two longs so that a progress call can be deferred until run; kind 0
 * treats the target as a NativeBridge, and every other kind treats it as a NativePlayerController.
 */
package com.elrobex.tv;

public final class BridgeLongCallRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final long first;
    public final long second;

    public BridgeLongCallRunnable(final Object target, final long first, final long second, final int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // The fields are copied to locals first, and both longs are passed on in stored order,
        // first then second.
        final int kind = this.kind;
        final long first = this.first;
        final long second = this.second;
        final Object target = this.target;
        // The target is cast without a check, so a kind that does not match the object's class
        // throws ClassCastException when run is called, not at construction; for example, kind 0
        // with a controller target fails here.
        switch (kind) {
            case 0: {
                final NativeBridge nativeBridge = (NativeBridge) target;
                NativeBridge.postLibraryProgressToWebView(nativeBridge, first, second);
                break;
            }
            default: {
                final NativePlayerController nativePlayerController = (NativePlayerController) target;
                NativePlayerController.saveProgressToWeb(nativePlayerController, first, second);
                break;
            }
        }
    }
}
