package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fennetix.androidapp.Activities.PaidFilterActivity;
import com.fennetix.androidapp.Activities.PortBlockedActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import app.passcode.PasscodeResultListener;

import app.solvinix.ActionCallback;
import app.solvinix.UpdateCallback;
import app.solvinix.AppLogger;
import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;

import okhttp3.Call;
import okhttp3.EventListener;

import callback.ResultHandler;

// Shared callback; each method expects a different kind of host object.
public final class AppCallbacks implements Response.ErrorListener, PasscodeResultListener, ActionCallback, EventListener.Factory,
        ResultHandler, UpdateCallback {
    /**
     * The runtime type of host depends on which callback method is called. A mismatched host
     * throws ClassCastException at the cast.
     */
    public final Object host;

    public AppCallbacks(Object host) {
        this.host = host;
    }

    @Override
    public void onResult(boolean success) {
        Activity activity = (PortBlockedActivity) host;
        // Throws NullPointerException here if host is null.
        activity.getClass();
        // Only a successful passcode opens the exemption window and pauses filtering. A failed
        // passcode leaves the activity open.
        if (success) {
            MyAccessibilityService.openEnforcementExemptWindow();
            MyAccessibilityService.startPauseModeSwitch(activity, "paused_manual");
            activity.finish();
        }
    }

    @Override
    public void onAction() {
        DnsFallbackManager mgr = (DnsFallbackManager) host;
        if(!mgr.enabled) return;
        String mode = mgr.getFilteringMode();
        // Both paused modes skip every fallback check.
        if("paused_temp".equals(mode) ||"paused_manual".equals(mode) ) return;
        // True until the grace period after a mode switch ends. While it is true, the VPN restart
        // below is suppressed.
        boolean cooldownActive = System.currentTimeMillis() < DnsFallbackManager.modeSwitchGraceEndMillis;
        if ("vpn".equals(mode)) {
            // The VPN is restarted only when it is neither active nor establishing, so a start
            // already in progress is not repeated.
            if (mgr.hasPrivateDnsConfig() && !MainVpnService.isActivated()
                    && !MainVpnService.isEstablishing() && !cooldownActive) {
                AppLogger.info("DnsFallbackManager", "VPN mode \u2014 restarting VPN");
                mgr.startVpnFallback();
            }
            return;
        }
        // Outside VPN mode, the fallback stops only while Private DNS is active and the VPN is
        // running.
        if (DnsGuidanceUtils.privateDnsActive) {
            if (MainVpnService.isActivated()) {
                AppLogger.info("DnsFallbackManager", "Private DNS restored \u2014 stopping VPN fallback");
                mgr.stopVpnFallback();
            }

        }
    }

    @Override
    public EventListener create(Call call) {
        return (EventListener) host;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        PaidFilterActivity act = (PaidFilterActivity) host;
        // Every API error shows this message to the user. The error detail goes only to the log.
        act.hostnameStatus.setText("Wrong profile code");
        AppLogger.error("PaidFilter", "API error: " + error.toString());
    }

    @Override
    public void onRequestFailed(String message) {
        // The host is a Context here; the failure is shown to the user as a toast.
        Toast.makeText((Context) host, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUpdateAvailable() {
        // The host is an Activity here; the update dialog itself is shown by the response listener.
        AppLogger.info("Update", "Update available");
    }

    @Override
    public void onNoUpdate() {
        Toast.makeText((Activity) host, "No update available", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCheckFailed() {
        Toast.makeText((Activity) host, "Update check failed", Toast.LENGTH_SHORT).show();
    }
}
