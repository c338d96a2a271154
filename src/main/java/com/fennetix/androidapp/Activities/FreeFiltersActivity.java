/*
 * Offers free DNS filters through two buttons, handled by FreeFiltersClickListener with codes 0
 * and 1. startVpnWithHostname stores a hostname in both secure and plain preferences and asks for
 * VPN consent when it is still needed. It then restarts MainVpnService and opens StatusActivity as
 * the only task. When consent has to be asked first, onActivityResult finishes the same path. Each
 * of the two request codes shows a toast if permission is refused.
 */
package com.fennetix.androidapp.Activities;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.vpn.MainVpnService;

import app.ui.listeners.FreeFiltersClickListener;

import app.base.BaseClickActivity;

import app.solvinix.AppLogger;
import app.solvinix.SecurePrefs;

public class FreeFiltersActivity extends BaseClickActivity {

    /**
     * Within this activity, onActivityResult tells the two consent flows apart only by these
     * codes, so they must differ.
     */
    private static final int REQUEST_VPN = 103;
    private static final int REQUEST_VPN_CHROMEBOOK = 100;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_filters);

        findViewById(R.id.freeFilterPrimaryButton).setOnClickListener(new FreeFiltersClickListener(this, 0));

        findViewById(R.id.freeFilterSecondaryButton).setOnClickListener(new FreeFiltersClickListener(this, 1));
    }

    /**
     * The hostname is written under "pdv" and "ac" is removed in one edit, so both changes are
     * applied together.
     */
    public final void startVpnWithHostname(String hostname) {
        SecurePrefs.getSecurePrefs(this)
                .edit()
                .putString("pdv", hostname)
                .remove("ac")
                .apply();

        // Also store the hostname in the plain prefs cache
        getSharedPreferences("prefs", MODE_PRIVATE)
                .edit()
                .putString("dot_hostname_cache", hostname)
                .apply();

        // Ask for VPN permission if it has not been granted yet
        Intent vpnIntent = VpnService.prepare(this);
        // VpnService.prepare returns null when the app already holds VPN consent, and then the
        // service starts at once. Otherwise it returns the system consent intent, and the start
        // continues in onActivityResult under REQUEST_VPN.
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, REQUEST_VPN);
        } else {
            startVpnService();
        }
    }

    public final void startVpnService() {
        // Stopping first sends a stop request to any running instance before the new start.
        // startForegroundService then requires the service to call startForeground shortly after
        // it starts.
        stopService(new Intent(this, MainVpnService.class));
        startForegroundService(new Intent(this, MainVpnService.class));
        Intent intent = new Intent(this, StatusActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so pressing back from
        // StatusActivity does not return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This branch starts the service without the stop step, and its return keeps the
        // REQUEST_VPN check below from running.
        if (requestCode == REQUEST_VPN_CHROMEBOOK) {
            if (resultCode == RESULT_OK) {
                startForegroundService(new Intent(this, MainVpnService.class));
                AppLogger.info("FreeFilters", "Chromebook: VPN service started");
                Intent intent = new Intent(this, StatusActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(this, "VPN permission required for DNS filtering on Chromebook",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) {
                startVpnService();
            } else {
                Toast.makeText(this, "VPN permission required for DNS filtering",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
