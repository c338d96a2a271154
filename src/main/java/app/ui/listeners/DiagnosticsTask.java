/*
 * Runs every diagnostics probe in turn on a background executor and collects all output in the
 * DnsDiagnostics log. The order is DoH against the configured server, plain DNS, DoT when a
 * Private DNS hostname is saved, HTTP, then ping and traceroute to the server's host. The finished
 * log is copied into the activity's pendingText before the UI thread is called back.
 */
package app.ui.listeners;

import android.content.Context;

import com.fennetix.androidapp.Activities.DiagnosticsActivity;

import java.net.InetAddress;

import app.diagnostics.DnsDiagnostics;
import app.solvinix.SecurePrefs;
import dns.DnsCache;

/**
 * Runs the diagnostics checks on the activity's executor; kind 1 is the run started by
 * DiagnosticsClickListener kind 0. When done, the log becomes the report and DiagnosticsRunnable
 * kind 0 restores the buttons on the UI thread.
 */
public final class DiagnosticsTask implements Runnable {

    public final int kind;
    public final DiagnosticsActivity activity;
    public final DnsDiagnostics diagnostics;
    public final String code;

    public DiagnosticsTask(DiagnosticsActivity activity, DnsDiagnostics diagnostics, String code, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.diagnostics = diagnostics;
        this.code = code;
    }

    @Override
    public final void run() {
        diagnostics.appendLog("Account code: " + code);
        diagnostics.appendLog("");
        // Set as MainVpnService does, so the DoH check uses the user's own filter.
        if (DnsCache.prefs == null) {
            DnsCache.context = activity.getApplicationContext();
            DnsCache.prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }
        String server = DnsCache.getServerUrl();
        diagnostics.appendLog("--- DoH: " + server + " ---");
        diagnostics.testDoh("https://" + server, "dnsfilter.example", 0x2000, false);
        diagnostics.testDoh("https://" + server, "pornhub.com", 0x2001, true);
        diagnostics.appendLog("");
        diagnostics.testPlainDns();
        String hostname = SecurePrefs.getSecurePrefs(activity).getString("pdv", "");
        if (hostname.isEmpty()) {
            diagnostics.appendLog("--- DoT: no Private DNS hostname saved ---");
            diagnostics.appendLog("");
        } else {
            try {
                // Resolves the hostname through the current network's DNS; a failure skips both
                // DoT tests and logs a single FAIL line.
                String ip = InetAddress.getByName(hostname).getHostAddress();
                diagnostics.testDotConnectivity(hostname, ip, hostname);
                diagnostics.testDotEdge(ip);
            } catch (Exception e) {
                diagnostics.appendLog("--- DoT: " + hostname + " → FAIL: " + e.getMessage() + " ---");
                diagnostics.appendLog("");
            }
        }
        diagnostics.testHttp("https://shieldnet.example/blocked");
        // Takes the part before the first slash; for example, dns.example/abc gives dns.example,
        // and a server without a slash is kept whole.
        String host = server.split("/")[0];
        diagnostics.ping(host);
        diagnostics.traceroute(host);
        // Set before posting, so the UI-thread runnable finds the finished report.
        activity.pendingText = diagnostics.log.toString();
        activity.runOnUiThread(new DiagnosticsRunnable(activity, 0));
    }
}
