/*
 * Kind 0 gates the VPN switch on DnsGuidanceUtils.isIpaFlagSet and shows a paid-feature notice
 * when it is false. Kinds 0 and 1 finish this screen once their switch is started, whereas the
 * passcode dialog and the support page leave it open beneath them.
 */
package app.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fennetix.androidapp.Activities.PortBlockedActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;

import androidx.appcompat.app.AlertDialog;

import app.solvinix.DnsGuidanceUtils;
import app.passcode.PasscodeDialog;
import app.ui.AppCallbacks;

/**
 * Click handlers of the port-blocked screen: switch to VPN mode (paid accounts only),
 * pause filtering temporarily, open the passcode dialog, open the support page.
 */
public final class PortBlockedClickListener implements View.OnClickListener {

    public final int kind;
    public final PortBlockedActivity activity;

    public PortBlockedClickListener(PortBlockedActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                if (!DnsGuidanceUtils.isIpaFlagSet(activity)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Paid Feature");
                    builder.setMessage("VPN mode requires a paid Filterly account. Activate your profile code to unlock this feature.");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                } else {
                    // The return value of startVpnModeSwitch is ignored here, unlike in
                    // FilteringDialogListener, so the screen closes either way.
                    MyAccessibilityService.startVpnModeSwitch(activity);
                    activity.finish();
                }
                return;
            case 1:
                MyAccessibilityService.startPauseModeSwitch(activity, "paused_temp");
                activity.finish();
                return;
            case 2:
                {
                    PasscodeDialog dialog = new PasscodeDialog(activity);
                    // The listener is set before show so it is in place from the dialog's first
                    // interaction.
                    dialog.listener = new AppCallbacks(activity);
                    // A transparent decor background leaves only the dialog's own layout visible.
                    dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
                    dialog.show();
                    return;
                }
            default:
                // The utm parameters tag the visit as coming from this screen of the app.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://filterly.example/support/mobile/android-filtering-mode?utm_source=android_app&utm_medium=in_app&utm_campaign=port_blocked")));
                return;
        }
    }
}
