/*
 * Runs one fixed action per instance, chosen by kind, when its dialog button is pressed; which
 * button was pressed is never consulted, so each button needs its own instance. The VPN switch
 * reports a false result only through a toast, and the settings launch swallows any exception
 * after logging it.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.fennetix.androidapp.Services.MyAccessibilityService;

import androidx.appcompat.app.AppCompatActivity;
import app.solvinix.AppLogger;

/**
 * Kind 0 switches to VPN mode, kind 1 opens the website, any other kind opens the battery
 * optimization settings.
 */
public final class FilteringDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final AppCompatActivity activity;

    public FilteringDialogListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                {
                    // A false return from startVpnModeSwitch only adds a toast saying Settings is
                    // opening.
                    if (!MyAccessibilityService.startVpnModeSwitch(activity)) {
                        Toast.makeText(activity, "Opening Settings to enable VPN mode\u2026", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 1:
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://filterly.example")));
                    return;
                }
            default:
                {
                    // If the settings action has no handler, startActivity throws; the error is
                    // logged as a warning and the click does nothing more.
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Exception e) {
                        AppLogger.warn("VpnSwitching", "Could not open battery optimization settings: " + e.getMessage());
                    }
                    return;
                }
        }
    }
}
