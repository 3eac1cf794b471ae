/*
 * Carries a position and a target into a later seek call. The long is passed unchanged, and the
 * kind decides which controller method receives it.
 */
package com.elrobex.tv;

/**
 * Kinds 0 and 1 cast target to NativePlayerController for invokeSeekTo and seekByTask. Other kinds
 * do nothing.
 */
public final class PlayerSeekRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final long position;

    /**
     * Arguments come in the order kind, position, target, which differs from the field order and
     * from the other runnables here, which take the kind last.
     */
    public PlayerSeekRunnable(final int kind, final long position, final Object target) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final long position = this.position;
        final Object target = this.target;
        // The target is cast only inside a matching case, so for any other kind an object of any
        // class, even null, is accepted and run returns without a cast.
        switch (kind) {
            case 0: {
                final NativePlayerController nativePlayerController = (NativePlayerController) target;
                NativePlayerController.invokeSeekTo(nativePlayerController, position);
                break;
            }
            case 1: {
                final NativePlayerController controller = (NativePlayerController) target;
                NativePlayerController.seekByTask(controller, position);
                break;
            }
        }
    }
}
