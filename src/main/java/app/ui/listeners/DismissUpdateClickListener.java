/*
 * The click only dismisses the dialog held since construction; no UpdateCallback method is called
 * here.
 */
package app.ui.listeners;

import android.app.Dialog;
import android.view.View;

import app.solvinix.UpdateCallback;

/** The dismiss button of the update dialog. */
public final class DismissUpdateClickListener implements View.OnClickListener {

    public final UpdateCallback callback;
    public final Dialog dialog;

    public DismissUpdateClickListener(UpdateCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
