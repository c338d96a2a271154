/*
 * Completes a switch into VPN filtering: a delayed VpnStartTask starts the flow, and the VPN
 * consent result arrives in onActivityResult. With consent, it commits vpn mode, starts the VPN
 * service in the foreground and may ask for a battery-optimization exemption before posting the
 * next VpnStartTask. Without consent, it rolls the mode back to Private DNS and either re-enables
 * it or returns to the status screen. All delayed work goes through one main-thread handler, which
 * onDestroy empties.
 */
package com.fennetix.androidapp.Activities;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import app.ui.listeners.FilteringDialogListener;
import app.ui.listeners.VpnStartTask;
import app.ui.listeners.VpnDismissListener;

import app.solvinix.DnsFallbackManager;

public class VpnSwitchingActivity extends AppCompatActivity {

    public static final int RESULT_NONE = 0;
    private static final int REQUEST_VPN_PERMISSION = 1;
    private static final String MODE_VPN = "vpn";

    public TextView messageText;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_switching);

        messageText = findViewById(R.id.message_text);

        // The kind 1 task runs after 1.5 s; onDestroy clears the handler, so the task never runs
        // after the activity is gone.
        handler.postDelayed(new VpnStartTask(this, 1), 1500);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled here; any other result goes to the superclass alone.
        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == RESULT_OK) {
                enableVpnFiltering();
            } else {
                DnsFallbackManager fallbackManager = new DnsFallbackManager(this);
                // Roll back mode where needed
                fallbackManager.rollbackPendingMode();

                // Stay in Private DNS
                if (MODE_VPN.equals(fallbackManager.getFilteringMode())) {
                    // After the rollback, a mode that is still vpn is forced back to private_dns
                    // in preferences and then applied.
                    fallbackManager.prefs.edit()
                        .putString("filtering_mode", "private_dns")
                        .apply();
                    fallbackManager.applyFilteringMode("private_dns", true);
                }
                Toast.makeText(this, "VPN permission denied, staying in Private DNS mode", Toast.LENGTH_LONG).show();

                // In hostname mode Private DNS was never disabled — nothing to re-enable.
                if (!"hostname".equals(MyAccessibilityService.readPrivateDnsMode(this))) {
                    // Outside hostname mode, Private DNS is turned back on and this screen just
                    // closes; in hostname mode the status screen is opened instead.
                    fallbackManager.reenablePrivateDns();
                    finish();
                } else {
                    openStatusActivity();
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void openStatusActivity() {
        Intent intent = new Intent(this, StatusActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing StatusActivity in the task and
        // closes the activities above it, instead of creating a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public final void enableVpnFiltering() {
        messageText.setText("VPN active \u2014 filtering enabled");

        DnsFallbackManager fallbackManager = new DnsFallbackManager(this);
        // Commit "VPN" preference
        if (!fallbackManager.commitPendingMode(MODE_VPN, false)) {
            if (!MODE_VPN.equals(fallbackManager.getFilteringMode())) {
                fallbackManager.prefs.edit()
                    .putString("filtering_mode", MODE_VPN)
                    .apply();
                fallbackManager.applyFilteringMode(MODE_VPN, false);
            }
        }

        startForegroundService(new Intent(this, MainVpnService.class));

        // Battery optimization exemption prompt, shown unless the app is already exempt
        // or the power service is unavailable.
        boolean skipBatteryDialog = false;
        try {
            PowerManager pm =
                    (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A null PowerManager, like a thrown exception, skips the dialog, so the flow goes
            // straight on to the delayed task instead of stopping.
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
                skipBatteryDialog = true;
            }
        } catch (Exception ignored) {
            skipBatteryDialog = true;
        }

        if (!skipBatteryDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Keep Filtering Reliable");
            builder.setMessage("Android's battery optimization can pause the VPN "
                    + "filter in the background. For uninterrupted filtering, allow "
                    + "FenneTix to run unrestricted in Battery settings.");
            builder.setPositiveButton("Open Battery Settings", new FilteringDialogListener(this, 2));
            builder.setNegativeButton("Not Now", null);
            Dialog dialog = builder.create();
            dialog.setOnDismissListener(new VpnDismissListener(this));
            dialog.show();
            // Returning here skips the 600 ms task below, so what happens once the dialog closes
            // is left to the dismiss listener, which fires for either button or a back press.
            return;
        }

        handler.postDelayed(new VpnStartTask(this, 0), 600);
    }

}
