package com.fennetix.androidapp.vpn;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.solvinix.DnsFallbackManager;

/**
 * Tasks of MainVpnService: 0 the watchdog check, 1 kill() on the main thread, 2 the tunnel rebuild
 * after a network change, 3 the captive-portal DoH probe (off the main thread).
 */
public final class VpnTaskRunner implements Runnable {
    public final MainVpnService service;
    public final int kind;

    public VpnTaskRunner(MainVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainVpnService.runWatchdogCheck(service);
                return;
            case 1:
                service.kill();
                return;
            case 2:
                // Waits until no change has come for a whole debounce window, then rebuilds once.
                long quiet = SystemClock.uptimeMillis() - MainVpnService.lastNetworkChangeTime;
                if (quiet < MainVpnService.NETWORK_CHANGE_DEBOUNCE_MS) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, MainVpnService.NETWORK_CHANGE_DEBOUNCE_MS - quiet);
                    return;
                }
                MainVpnService.networkChangeScheduled = false;
                service.releaseDns();
                service.recreateDns();
                return;
            case 3:
                boolean reachable = service.probeDoh();
                DnsFallbackManager.captiveInformed = reachable;
                DnsFallbackManager.captivePortalActive = true;
                MainVpnService.captivePortalProbeInProgress = false;
                service.broadcastStatus(reachable ? "captive_portal_informed" : "captive_portal_paused", service.lastTransport);
                return;
            default:
        }
    }
}
