/*
 * Carries out what a settings dialog's confirming button asks for, choosing the action by kind and
 * ignoring which button was pressed. Kind 0 clears the saved hostname values and stops the VPN
 * before the accessibility service does the rest. Kind 3 starts an update check reported to
 * AppCallbacks. Every other kind, 4 included, uninstalls the app.
 */
package app.ui.listeners;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fennetix.androidapp.Activities.SettingsActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.Services.MyAdminReceiver;
import com.fennetix.androidapp.vpn.MainVpnService;

import app.solvinix.DnsGuidanceUtils;
import app.solvinix.SecurePrefs;
import app.ui.AppCallbacks;

/**
 * Buttons of the settings dialogs: kind 0 removes the filter, 3 checks for an update, 4 uninstalls
 * the app.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Both stores are cleared: the secure one loses pdv and ac, and plain prefs lose
                // the hostname cache.
                SecurePrefs.getSecurePrefs(activity).edit().remove("pdv").remove("ac").apply();
                activity.prefs.edit().remove("dot_hostname_cache").apply();
                activity.stopService(new Intent(activity, MainVpnService.class));
                // The service switches Private DNS off, wipes prefs and returns to Get started.
                MyAccessibilityService.deactivateMode = true;
                MyAccessibilityService.openSettings(activity, false);
                return;
            case 3:
                DnsGuidanceUtils.checkForUpdates(activity, new AppCallbacks(activity));
                return;
            default:
                // The admin is removed first, since an active admin app cannot be uninstalled.
                ((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE))
                        .removeActiveAdmin(MyAdminReceiver.getComponentName(activity));
                activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName())));
                return;
        }
    }
}
