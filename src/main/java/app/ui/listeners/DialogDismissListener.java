/*
 * Dismisses the dialog held since construction, not one passed to onClick, since a View click
 * carries no dialog; kind does not change what happens.
 */
package app.ui.listeners;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the dialog it was built with (kind 1: the admin key dialog's cancel button).
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public DialogDismissListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
