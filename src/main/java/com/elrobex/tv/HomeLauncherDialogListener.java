/*
 * Dialog click listener for the home-launcher dialogs. It keeps the activity and forwards each
 * click, with the dialog and the button index, to the HomeLauncherHelper handler chosen by kind.
 */
package com.elrobex.tv;

import android.app.Activity;
import android.content.DialogInterface;

public final class HomeLauncherDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Activity activity;

    public HomeLauncherDialogListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // 0 confirms a restore, 1 rechecks after a restore result, 2 acknowledges a force result,
        // 3 confirms a force, and 4 chooses force from the help dialog. Any other value chooses
        // restore from the help dialog.
        switch (this.kind) {

        case 0:
            HomeLauncherHelper.onRestoreConfirmed(this.activity, dialogInterface, which);
            break;

        case 1:
            HomeLauncherHelper.onRestoreResultRecheck(this.activity, dialogInterface, which);
            break;

        case 2:
            HomeLauncherHelper.onForceResultAcknowledged(this.activity, dialogInterface, which);
            break;

        case 3:
            HomeLauncherHelper.onForceConfirmed(this.activity, dialogInterface, which);
            break;

        case 4:
            HomeLauncherHelper.onHelpForceClicked(this.activity, dialogInterface, which);
            break;

        default:
            HomeLauncherHelper.onHelpRestoreClicked(this.activity, dialogInterface, which);
            break;
        }
    }
}
