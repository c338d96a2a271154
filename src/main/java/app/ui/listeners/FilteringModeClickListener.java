/*
 * Each instance handles one button by kind. The VPN and Private DNS buttons first compare
 * activity.selectedMode with the target mode and do nothing when it is already active; VPN then
 * asks for confirmation and leaves the switch to FilteringDialogListener kind 0, while Private DNS
 * switches at once without a dialog.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fennetix.androidapp.Activities.FilteringModeActivity;
import com.fennetix.androidapp.Activities.PrivateDnsSwitchingActivity;

import androidx.appcompat.app.AlertDialog;

/**
 * Click handlers of the filtering mode screen: paid-feature notice, switch to VPN mode,
 * switch to Private DNS mode.
 */
public final class FilteringModeClickListener implements View.OnClickListener {

    public final int kind;
    public final FilteringModeActivity activity;

    public FilteringModeClickListener(FilteringModeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Paid Feature");
                    builder.setMessage("VPN mode requires a paid Filterly account. Activate your profile code to unlock this feature.");
                    // A null listener means OK only dismisses the dialog.
                    builder.setPositiveButton("OK", null);
                    builder.show();
                    return;
                }
            case 1:
                // Putting the literal first makes a null selectedMode count as not VPN rather than
                // throw.
                if (!"vpn".equals(activity.selectedMode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Switch to VPN Mode?");
                    builder.setMessage("DNS will always route through a local VPN tunnel. Use this if Private DNS isn't working on your network. Slightly higher battery use.");
                    // Cancel, also with a null listener, just closes; only Switch to VPN acts.
                    builder.setPositiveButton("Switch to VPN", new FilteringDialogListener(activity, 0));
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
                return;
            default:
                if (!"private_dns".equals(activity.selectedMode)) {
                    // The mode is requested before the switching screen starts and committed when
                    // the switch completes.
                    activity.modeStore.requestModeSwitch("private_dns");
                    // The hostname comes from dot_hostname_cache, which UpdateResponseListener
                    // fills after a paid code is accepted; when it is empty no dot_hostname extra
                    // is added.
                    String hostname = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("dot_hostname_cache", "");
                    Intent intent = new Intent(activity, PrivateDnsSwitchingActivity.class);
                    if (!hostname.isEmpty()) {
                        intent.putExtra("dot_hostname", hostname);
                    }
                    activity.startActivity(intent);
                }
                return;
        }
    }
}
