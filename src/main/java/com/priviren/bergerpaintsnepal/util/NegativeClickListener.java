package com.priviren.bergerpaintsnepal.util;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final Runnable action;

    NegativeClickListener(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Dismisses first, then runs the action; a null action only dismisses the dialog.
        dialogInterface.dismiss();
        Runnable runnable = this.action;
        if (runnable != null) {
            runnable.run();
        }
    }
}
