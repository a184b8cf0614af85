/*
 * Dialog button handler that dismisses the dialog first and then runs an optional callback; with a
 * null action the button only closes the dialog.
 */
package com.priviren.bergerpaintsnepal.util;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final Runnable action;

    NegativeClickListener(Runnable action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (action != null) {
            action.run();
        }
    }
}
