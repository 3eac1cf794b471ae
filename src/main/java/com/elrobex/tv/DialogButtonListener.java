/*
 * Dialog button listener that routes a click, with the dialog and the pressed button index, to one
 * of three static handlers chosen by kind.
 */
package com.elrobex.tv;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int kind;
    /**
     * Cast according to kind: an ApkUpdateHelper for kinds 0 and 1, and a SharedPreferences for
     * any other kind. A mismatched pair fails with ClassCastException only when the button is
     * clicked.
     */
    public final Object target;

    public DialogButtonListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 confirms a reinstall and kind 1 confirms an update. The default branch handles
        // the home-launcher prompt being dismissed.
        switch (this.kind) {

        case 0:
            ApkUpdateHelper.onReinstallConfirmed((ApkUpdateHelper) this.target, dialogInterface, which);
            break;

        case 1:
            ApkUpdateHelper.onUpdateDialogConfirmed((ApkUpdateHelper) this.target, dialogInterface, which);
            break;

        default:
            HomeLauncherHelper.onPromptDismissed((SharedPreferences) this.target, dialogInterface, which);
            break;
        }
    }
}
