/*
 * Screen that the back button cannot leave. On create it cancels notification 1001, clears the
 * static DnsFallbackManager.portBlockedNotified and logs the cancellation. The unlock button and
 * its separator are made visible only when DnsGuidanceUtils.hasPinOrPassword finds credentials in
 * the plain "prefs" file, but the button's listener is attached either way. The four buttons use
 * PortBlockedClickListener codes 0 to 3.
 */
package com.fennetix.androidapp.Activities;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fennetix.androidapp.R;

import app.ui.listeners.PortBlockedClickListener;

import app.base.BaseClickActivity;

import app.solvinix.AppLogger;
import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;

public class PortBlockedActivity extends BaseClickActivity {

    @Override
    public final void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_blocked);

        // Cancel the port-blocked notification
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // getSystemService may return null, so the cancel call is guarded.
        if (nm != null) nm.cancel(1001);
        DnsFallbackManager.portBlockedNotified = false; // reset the port-blocked flag
        AppLogger.info("DnsFallbackManager", "Port-blocked notification cancelled");

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        Button unlockVpnButton = findViewById(R.id.buttonTurnOffVpn);
        View unlockSeparator = findViewById(R.id.separatorUnlock);
        if (DnsGuidanceUtils.hasPinOrPassword(prefs)) {
            unlockVpnButton.setVisibility(View.VISIBLE);
            unlockSeparator.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.buttonCancel).setOnClickListener(new PortBlockedClickListener(this, 0));

        findViewById(R.id.buttonOpenVpnSettings).setOnClickListener(new PortBlockedClickListener(this, 1));

        unlockVpnButton.setOnClickListener(new PortBlockedClickListener(this, 2));

        findViewById(R.id.buttonExit).setOnClickListener(new PortBlockedClickListener(this, 3));
    }
}
