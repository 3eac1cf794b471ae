/*
 * Binds one controller to one kind, so that a single class stands in for many zero-argument
 * controller tasks. Nothing runs at construction; the chosen static task is invoked with the
 * controller only when run is called, and it runs again each time run is called.
 */
package com.elrobex.tv;

/**
 * Defers one NativePlayerController task chosen by kind, 0 to 9. Any other value, including
 * negatives, runs notifyMediaEnded.
 */
public final class PlayerActionRunnable implements Runnable {
    /**
     * Fixed at construction and read only by run. Because the default branch catches unmatched
     * values, a mistyped kind such as 10 quietly becomes notifyMediaEnded rather than failing.
     */
    public final int kind;
    /**
     * This is the only argument passed to whichever static task run selects.
     */
    public final NativePlayerController controller;

    public PlayerActionRunnable(final NativePlayerController controller, final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Every case ends in break, so one call to run invokes exactly one task.
        switch (this.kind) {
            case 0: {
                NativePlayerController.animateHideLiveBadge(this.controller);
                break;
            }
            case 1: {
                NativePlayerController.resumeTask(this.controller);
                break;
            }
            case 2: {
                NativePlayerController.showVodControllerTask(this.controller);
                break;
            }
            case 3: {
                NativePlayerController.resetLiveBadgeView(this.controller);
                break;
            }
            case 4: {
                NativePlayerController.togglePauseTask(this.controller);
                break;
            }
            case 5: {
                NativePlayerController.pauseTask(this.controller);
                break;
            }
            case 6: {
                NativePlayerController.stopTask(this.controller);
                break;
            }
            case 7: {
                NativePlayerController.releaseTask(this.controller);
                break;
            }
            case 8: {
                NativePlayerController.commitSeekTask(this.controller);
                break;
            }
            case 9: {
                NativePlayerController.hideChromeTask(this.controller);
                break;
            }
            default: {
                NativePlayerController.notifyMediaEnded(this.controller);
                break;
            }
        }
    }
}
