/*
 * Every kind behaves alike: the click closes whichever dialog raised it, whichever button was
 * pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

/** Cancel buttons of the settings dialogs (kind 0 confirm, 1 update): dismisses the dialog. */
public final class DialogCloseListener implements DialogInterface.OnClickListener {

    public final int kind;

    public DialogCloseListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
