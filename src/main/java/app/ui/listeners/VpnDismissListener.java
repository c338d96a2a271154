/*
 * Whenever the dialog it is attached to is dismissed, for any reason, calls openStatusActivity on
 * the VpnSwitchingActivity.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.fennetix.androidapp.Activities.VpnSwitchingActivity;

public final class VpnDismissListener implements DialogInterface.OnDismissListener {
    public final VpnSwitchingActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.openStatusActivity();
    }

    public VpnDismissListener(VpnSwitchingActivity activity) {
        this.activity = activity;
    }
}
