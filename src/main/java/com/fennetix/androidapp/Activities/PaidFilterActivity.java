/*
 * Paid filter screen that exposes the hostname input, status text and a hostname string as public
 * fields. The filter button is handled by the shared ViewClickListener with code 5. Starting the
 * VPN service and handling consent results work the same way as on the free filters screen, but
 * with request codes 102 and 101.
 */
package com.fennetix.androidapp.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.vpn.MainVpnService;

import handlers.ViewClickListener;

import app.base.BaseClickActivity;

import app.solvinix.AppLogger;

public class PaidFilterActivity extends BaseClickActivity {

    private static final int REQUEST_VPN = 102;
    private static final int REQUEST_VPN_CHROMEBOOK = 101;

    public EditText hostnameInput;
    public TextView hostnameStatus;
    /**
     * Nothing in this class assigns it, so it stays null until written from outside.
     */
    public String hostname;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid_filter);

        hostnameInput = findViewById(R.id.hostnameInput);
        hostnameStatus = findViewById(R.id.statusText);

        findViewById(R.id.paidFilterButton).setOnClickListener(new ViewClickListener(this, 5));
    }

    /**
     * Sends a stop request to any running MainVpnService, starts it again in the foreground, and
     * replaces the whole task with StatusActivity so that back does not lead here.
     */
    public final void startVpnService() {
        stopService(new Intent(this, MainVpnService.class));
        startForegroundService(new Intent(this, MainVpnService.class));
        Intent intent = new Intent(this, StatusActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This case is checked first and returns early. On success it starts the service without
        // the stop step that startVpnService performs.
        if (requestCode == REQUEST_VPN_CHROMEBOOK) {
            if (resultCode == RESULT_OK) {
                startForegroundService(new Intent(this, MainVpnService.class));
                AppLogger.info("PaidFilter", "Chromebook: VPN service started");
                Intent intent = new Intent(this, StatusActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(this, "VPN permission required for DNS filtering on Chromebook",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // With consent, the normal restart path runs. On refusal, only a toast is shown and the
        // user stays on this screen.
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
