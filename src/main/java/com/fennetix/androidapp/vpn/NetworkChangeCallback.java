package com.fennetix.androidapp.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.solvinix.AppLogger;
import app.solvinix.DnsFallbackManager;

/**
 * Network callback of MainVpnService: records the transport, rebuilds the tunnel when the network
 * changes (debounced) and tracks captive portals.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainVpnService service;
    private Network lastNetwork;

    public NetworkChangeCallback(MainVpnService service) {
        this.service = service;
    }

    /**
     * The first network seen is the one the tunnel was built on; only a different one later counts
     * as a change.
     */
    @Override
    public final void onAvailable(Network network) {
        Network previous = lastNetwork;
        lastNetwork = network;
        if (previous == null || previous.equals(network)) return;
        AppLogger.info("Network", "Network changed — rebuilding the tunnel after "
                + MainVpnService.NETWORK_CHANGE_DEBOUNCE_MS + " ms without further changes");
        MainVpnService.lastNetworkChangeTime = SystemClock.uptimeMillis();
        if (MainVpnService.networkChangeScheduled) return;
        MainVpnService.networkChangeScheduled = true;
        handler.postDelayed(new VpnTaskRunner(service, 2), MainVpnService.NETWORK_CHANGE_DEBOUNCE_MS);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            service.lastTransport = "WiFi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            service.lastTransport = "Cellular";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            service.lastTransport = "Ethernet";
        }
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            if (MainVpnService.captivePortalProbeInProgress) return;
            MainVpnService.captivePortalProbeInProgress = true;
            AppLogger.info("Network", "Captive portal on " + service.lastTransport + " — probing DoH");
            new Thread(new VpnTaskRunner(service, 3), "CaptiveProbe").start();
        } else if (DnsFallbackManager.captivePortalActive) {
            AppLogger.info("Network", "Captive portal gone");
            DnsFallbackManager.captivePortalActive = false;
        }
    }
}
