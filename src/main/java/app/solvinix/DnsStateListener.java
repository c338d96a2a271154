/*
 * Copies the current Private DNS state into DnsGuidanceUtils' static fields on every link change,
 * then wakes the guidance callback on the main thread.
 */
package app.solvinix;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

/**
 * Registered by the splash screen for every network. Each link-properties change records whether
 * Private DNS is active with a hostname, and which one, then runs the DNS guidance callback on the
 * main thread when one is set.
 */
public final class DnsStateListener extends ConnectivityManager.NetworkCallback {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        String hostname = linkProperties.getPrivateDnsServerName();
        // getPrivateDnsServerName is null in opportunistic mode, so only strict mode with a
        // hostname counts as active; for example, active with no hostname gives false.
        DnsGuidanceUtils.privateDnsActive = linkProperties.isPrivateDnsActive() && hostname != null;
        DnsGuidanceUtils.lastHostname = hostname;
        AppLogger.debug("DnsStateListener", "Private DNS active=" + DnsGuidanceUtils.privateDnsActive + " host=" + hostname);
        // Read once into a local so the null check and the post use the same callback; the post
        // moves the call to the main thread, away from the callback's own thread.
        ActionCallback callback = DnsGuidanceUtils.dnsGuidanceCallback;
        if (callback != null) {
            mainHandler.post(callback::onAction);
        }
    }
}
