/*
 * Shows which filter level is in force and how it is delivered, and keeps a DnsFallbackManager
 * monitoring only while the screen is in the foreground. onResume enables the manager, may start
 * the VPN fallback, schedules health checks, registers the status receiver and redraws the screen;
 * onPause undoes these steps, so the two methods must stay paired. refreshStatus takes its label
 * from either the VPN server URL or the last Private DNS hostname, then styles it from the
 * manager's protection state. The click listeners and the DNS guidance callback are each built
 * from this activity and a kind number.
 */
package com.fennetix.androidapp.Activities;

import app.ui.AppCallbacks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.vpn.MainVpnService;

import ui.StatusReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.ui.listeners.StatusClickListener;
import app.ui.listeners.StatusActionListener;

import app.base.BaseClickActivity;

import androidx.core.content.ContextCompat;

import app.solvinix.AppLogger;
import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;

import dns.DnsCache;

/**
 * Simple status screen showing current DNS filter state.
 */
public class StatusActivity extends BaseClickActivity {

    /**
     * Kind passed to StatusClickListener for the action button; the other buttons use kinds 1 to
     * 6.
     */
    public static final int ACTION_BUTTON_KIND = 0;

    public TextView statusText;
    public Button actionButton;
    public DnsFallbackManager fallbackManager;

    /**
     * Registered in onResume and unregistered in onPause, so it receives VPN status broadcasts
     * only while the screen is visible.
     */
    public final StatusReceiver statusReceiver = new StatusReceiver(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        findViewById(R.id.back_button).setVisibility(View.GONE);

        statusText = findViewById(R.id.status_text);
        actionButton = findViewById(R.id.btn_action);
        actionButton.setOnClickListener(new StatusClickListener(this, ACTION_BUTTON_KIND));
        // Must be created before refreshStatus runs, because refreshStatus reads the filtering
        // mode and protection state from it.
        fallbackManager = new DnsFallbackManager(this);

        refreshStatus();
        findViewById(R.id.configurations_button).setOnClickListener(new StatusClickListener(this, 1));
        findViewById(R.id.guidance_button).setOnClickListener(new StatusClickListener(this, 2));
        findViewById(R.id.menu_btn).setOnClickListener(new StatusClickListener(this, 3));
        findViewById(R.id.about_button).setOnClickListener(new StatusClickListener(this, 4));
        findViewById(R.id.info_button).setOnClickListener(new StatusClickListener(this, 5));
        findViewById(R.id.logs_button).setOnClickListener(new StatusClickListener(this, 6));

        // Route DNS guidance prompts to this screen
        DnsGuidanceUtils.dnsGuidanceCallback = new StatusActionListener(this, 2);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stop fallback monitoring
        DnsFallbackManager manager = fallbackManager;
        // Clearing the flag lets the enabled check in onResume run the full start sequence again
        // on the next resume.
        manager.enabled = false;
        AppLogger.info("DnsFallbackManager", "Stopped monitoring");
        Future healthCheckTask = manager.healthCheckFuture;
        if (healthCheckTask != null) {
            // cancel(false) lets a health check that is already running finish instead of
            // interrupting it; nulling the field records that no check is scheduled.
            healthCheckTask.cancel(false);
            manager.healthCheckFuture = null;
        }
        ExecutorService executor = manager.executor;
        if (executor != null) {
            // shutdownNow drops queued work and interrupts running tasks; the field is cleared so
            // the stopped executor is not reached through it again.
            executor.shutdownNow();
            manager.executor = null;
        }
        manager.stopVpnFallback();
        try {
            // The catch covers a receiver that was never registered, for which unregisterReceiver
            // throws IllegalArgumentException.
            unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Start fallback monitoring if not already running
        DnsFallbackManager manager = fallbackManager;
        // The flag keeps a second resume without a pause in between from repeating the start
        // steps.
        if (!manager.enabled) {
            manager.enabled = true;
            AppLogger.info("DnsFallbackManager", "Started monitoring — mode=" + manager.getFilteringMode());
            // Replaces whichever guidance callback was set before, including the one assigned in
            // onCreate, while monitoring runs.
            DnsGuidanceUtils.dnsGuidanceCallback = new AppCallbacks(manager);
            // VPN mode selected but VPN not running: start the fallback once the retry time has passed
            if ("vpn".equals(manager.getFilteringMode()) && manager.hasPrivateDnsConfig()
                    && !MainVpnService.isActivated()
                    && System.currentTimeMillis() > DnsFallbackManager.modeSwitchGraceEndMillis) {
                // All four conditions must hold; until the static grace end time has passed, a VPN
                // that is not yet active is left alone rather than replaced by the fallback.
                manager.startVpnFallback();
            }
            manager.scheduleHealthCheck();
        }

        IntentFilter filter = new IntentFilter("com.fennetix.VPN_STATUS");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out; older
        // versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }

        // The screen is redrawn after registering, so a change made while paused shows up even if
        // no broadcast arrives.
        refreshStatus();
    }

    /**
     * The action button is hidden first, so after any call only the two captive portal states and
     * paused_manual leave it visible.
     */
    public final void refreshStatus() {
        actionButton.setVisibility(View.GONE);

        // Show filter level: from the DNS server URL in VPN mode,
        // otherwise from the pending hostname
        String filterLevel;
        // Example: with the VPN active and a server URL containing adult-filter, the label is
        // Adult Filter, and a URL matching neither substring gets Family Filter. The custom-filter
        // check runs first, so a URL containing both substrings is labelled Premium.
        if ("vpn".equals(fallbackManager.getFilteringMode()) && MainVpnService.isActivated()) {
            String serverUrl = DnsCache.getServerUrl();
            if (serverUrl.contains("custom-filter")) {
                filterLevel = "Premium Filter";
            } else if (serverUrl.contains("adult-filter")) {
                filterLevel = "Adult Filter";
            } else {
                filterLevel = "Family Filter";
            }
        } else {
            String hostname = DnsGuidanceUtils.lastHostname;
            if (DnsGuidanceUtils.privateDnsActive && hostname != null) {
                // Order matters: a hostname containing both family and adult is labelled Family
                // Filter, and one matching neither but ending with the checked suffix is labelled
                // Premium.
                if (hostname.contains("family")) {
                    filterLevel = "Family Filter";
                } else if (hostname.contains("adult")) {
                    filterLevel = "Adult Filter";
                } else if (hostname.endsWith("fennetix.org")) {
                    // Any other fennetix.org hostname
                    filterLevel = "Premium Filter";
                } else {
                    // Resetting the flag makes later refreshes show "No Filter" until Private DNS is
                    // reported active again.
                    filterLevel = "No Filter";
                    DnsGuidanceUtils.privateDnsActive = false;
                }
            } else {
                filterLevel = "No Filter";
                DnsGuidanceUtils.privateDnsActive = false;
            }
        }
        // Some protection states below overwrite this label with a paused or disabled message; the
        // others keep it and log it.
        statusText.setText(filterLevel);

        String state = fallbackManager.getProtectionState();
        // Applying the protection state to the status text and log
        if ("private_dns".equals(state)) {
            // Each comparison calls equals on the literal, so any unmatched state string,
            // including null, falls through to the final branch.
            statusText.setTextColor(ContextCompat.getColor(this, R.color.yellow));
            statusText.setBackgroundResource(R.drawable.rounded_background_green);

            AppLogger.info("Status", "Filter active via Private DNS: " + statusText.getText());

            // Once Private DNS is confirmed active, any copied hostname is cleared from the
            // clipboard and notification 1003 is cancelled.
            DnsGuidanceUtils.clearClipboardHostname(this);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(1003);

        } else if ("vpn_fallback".equals(state)) {
            statusText.setTextColor(ContextCompat.getColor(this, R.color.yellow));
            statusText.setBackgroundResource(R.drawable.rounded_background_green);
            AppLogger.info("Status", "Filter active via VPN: " + statusText.getText());

        } else if ("captive_portal_informed".equals(state)) {
            statusText.setTextColor(0xFFFF9800);
            statusText.setBackgroundResource(R.drawable.rounded_background_green);
            actionButton.setVisibility(View.VISIBLE);
            AppLogger.info("Status", "Captive portal — filter active via DoH: " + statusText.getText());

        } else if ("captive_portal_paused".equals(state)) {
            statusText.setText("Filtering Paused");
            statusText.setTextColor(0xFFD32F2F);
            statusText.setBackgroundResource(R.drawable.rounded_background_red);
            actionButton.setVisibility(View.VISIBLE);
            AppLogger.info("Status", "Captive portal — DoH blocked, filtering paused");

        } else if ("paused_temp".equals(state)) {
            statusText.setText("Filtering Paused");
            statusText.setTextColor(0xFFFF9800);
            statusText.setBackgroundResource(R.drawable.rounded_background_green);
            AppLogger.info("Status", "Filtering paused temporarily — auto-resume pending");

        } else if ("paused_manual".equals(state)) {
            statusText.setText("Filtering Disabled");
            statusText.setTextColor(0xFFD32F2F);
            statusText.setBackgroundResource(R.drawable.rounded_background_red);
            // Only this state sets the button text; the captive portal states show the button with
            // whatever text it already has.
            actionButton.setText(R.string.resume);
            actionButton.setVisibility(View.VISIBLE);
            AppLogger.info("Status", "Filtering manually disabled");
        }

        // Default: no filter active
        else {
            // Reached for any state not listed above; the filter-level label set earlier stays as
            // it is.
            statusText.setTextColor(0xFF555555);
            statusText.setBackgroundResource(R.drawable.rounded_background_red);
            AppLogger.info("Status", "No filter active");
        }
    }
}
