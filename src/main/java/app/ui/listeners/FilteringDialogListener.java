package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennetix.androidapp.Activities.FilteringModeActivity;
import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.androidapp.Activities.VpnSwitchingActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;

import androidx.appcompat.app.AppCompatActivity;
import app.solvinix.AppLogger;

/**
 * Kind decides which activity type the holder must be; a mismatched kind fails with
 * ClassCastException on click.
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
                    FilteringModeActivity filteringModeActivity = (FilteringModeActivity) activity;
                    // A false result means no automatic switch happened, so the user is told that
                    // Settings is opening instead.
                    if (!MyAccessibilityService.startVpnModeSwitch(filteringModeActivity)) {
                        Toast.makeText(filteringModeActivity, "Opening Settings to enable VPN mode\u2026", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 1:
                {
                    Context context = (StatusActivity) activity;
                    context.startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("https://filterly.example")));
                    return;
                }
            default:
                {
                    Context context = (VpnSwitchingActivity) activity;
                    // Any failure to open the battery optimization screen is logged and ignored,
                    // so the click never crashes.
                    try {
                        context.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    } catch (Exception e) {
                        AppLogger.warn("VpnSwitching", "Could not open battery optimization settings: " + e.getMessage());
                    }
                    return;
                }
        }
    }
}
