/*
 * Routes a view click to one of five static NativePlayerController handlers, chosen by the kind
 * fixed at construction, and passes the clicked view along. Several controls can share this class
 * by each being given a different kind.
 */
package com.elrobex.tv;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {
    public final int kind;
    public final NativePlayerController controller;

    public ControlClickListener(final NativePlayerController controller, final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onClick(final View view) {
        // Kinds 0 to 3 go to toggleChromeOnClick, togglePauseOnClick, seekBackOnClick and
        // seekForwardOnClick; every other value, negatives included, goes to subtitlesOnClick.
        switch (this.kind) {
            case 0: {
                NativePlayerController.toggleChromeOnClick(this.controller, view);
                break;
            }
            case 1: {
                NativePlayerController.togglePauseOnClick(this.controller, view);
                break;
            }
            case 2: {
                NativePlayerController.seekBackOnClick(this.controller, view);
                break;
            }
            case 3: {
                NativePlayerController.seekForwardOnClick(this.controller, view);
                break;
            }
            default: {
                NativePlayerController.subtitlesOnClick(this.controller, view);
                break;
            }
        }
    }
}
