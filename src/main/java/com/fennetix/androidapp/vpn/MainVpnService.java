/*
 * Runs a VPN-based DNS filter as a foreground service. onStartCommand starts a worker thread whose
 * run() builds a tunnel that routes only a few alias DNS addresses, establishes it with bounded
 * retries, and hands the interface to a DNS tunnel provider. A main-thread watchdog writes a
 * heartbeat every 45 seconds and rebuilds through releaseDns() then recreateDns() when the worker
 * or provider has died. kill(), reached from onDestroy and onRevoke, is the final teardown and
 * marks the service stopped so no later rebuild resurrects it. Shared fields are volatile because
 * the worker, main and callback threads all touch them, and each stage compares the running thread
 * with vpnThread to drop work from superseded threads.
 */
package com.fennetix.androidapp.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.system.OsConstants;

import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.androidapp.Activities.VpnSwitchingActivity;
import com.fennetix.androidapp.R;

import dns.DnsCache;
import dns.Endpoint;

import app.solvinix.AppLogger;
import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;

import dnsprovider.DnsProvider;
import dnsprovider.DnsTunnelProvider;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements Runnable so the service itself is the body of every worker thread; each new
 * Thread(this) re-runs run() against the same instance fields, which is why the vpnThread identity
 * checks matter.
 */
public class MainVpnService extends VpnService implements Runnable {
    /**
     * Set only by kill() and cleared by onStartCommand; it makes kill() idempotent and makes
     * recreateDns() refuse to start a thread after teardown.
     */
    private volatile boolean killed = false;

    /**
     * Identity of the current worker; run() and establishWithRetry() abort when the thread
     * executing them no longer equals this, which is how a replaced thread discards its work.
     */
    private volatile Thread vpnThread;
    /**
     * Assigned only after the current thread's establish succeeds; the watchdog uses null versus
     * non-null to tell "still establishing" from "established".
     */
    private volatile ParcelFileDescriptor vpnInterface;
    /**
     * Created at the end of a successful run(); releaseDns() and kill() clear its running flag,
     * stop it and null it.
     */
    private volatile DnsProvider provider;

    /**
     * True from thread launch until teardown or a failed establish, and mirrored into the
     * "isRunning" preference so checkUncleanRestart() can read it after a process restart.
     */
    public static volatile boolean isRunning = false;
    // Real readiness signal — set true once establish() succeeds, not at
    // thread-launch time like isRunning.
    private static volatile boolean activated = false;
    // Endpoints and aliases
    public HashMap<String, Endpoint> dnsServers; // Connect query IP to (upstream) DNS server config info
    /**
     * Static copies of the configured endpoints, reloaded from settings on every run(), so a
     * changed server takes effect at the next rebuild.
     */
    public static Endpoint primaryServer, secondaryServer;

    /**
     * Loaded in onCreate(); every method here that reads or writes preferences assumes onCreate()
     * has already run.
     */
    SharedPreferences prefs;
    /**
     * Each is the return value of addDnsServer(), so it is null when that server was an IPv6
     * address and IPv6 could not be added.
     */
    private static InetAddress aliasPrimary, aliasSecondary; // Bogus DNS server addresses, used externally as DNS server IP addresses, then mapped internally to the real DNS servers

    /**
     * Registered in onCreate() and unregistered then nulled in onDestroy(); the null check there
     * keeps a second onDestroy from unregistering twice.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Static, assigned in onCreate() and used again in onDestroy() for unregistering the callback.
     */
    static ConnectivityManager connectivityManager;

    /**
     * Main-looper handler created in onCreate(); scheduleWatchdog() does nothing while it is null,
     * and kill() borrows it to hop onto the main thread.
     */
    private volatile Handler watchdogHandler;
    // Task 0: periodic watchdog check
    private final Runnable watchdogRunnable = new VpnTaskRunner(this, 0);
    /**
     * Each check reschedules itself when the tunnel is healthy, establishing or in cool-down;
     * after a rebuild, recreateDns() schedules the next one instead.
     */
    private static final long WATCHDOG_INTERVAL_MS = 45_000;

    /**
     * Set by kill() and cleared by onStartCommand(); checked before every establish attempt and
     * before any watchdog rebuild so an explicit stop wins over automatic recovery.
     */
    private volatile boolean stopRequested = false;

    public static volatile boolean captivePortalProbeInProgress = false;
    // DoH address probeDoh() dials
    public static String dohProbeAddress = "185.228.168.10";

    private static final String NOTIFICATION_CHANNEL_ID = "fennetix_vpn";
    /**
     * The foreground, permission-needed and reconnect-needed notifications all share this id, so
     * each post replaces the previous one and kill() cancels whichever is showing.
     */
    private static final int NOTIFICATION_ID = 1;

    // Status broadcast for UI receivers.
    public static final String ACTION_VPN_STATUS = "com.fennetix.VPN_STATUS";
    /**
     * The status values this class sends are "reconnecting", "active", "off", "needs_permission"
     * and "needs_reconnect".
     */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TRANSPORT = "transport";

    // Deduped against the last-broadcast "<status>|<transport>" so repeated
    // identical calls don't flood the receiver.
    private volatile String lastBroadcast = null;

    static final long NETWORK_CHANGE_DEBOUNCE_MS = 3_000L;

    /**
     * establishWithRetry() sleeps 2 s, 4 s, 8 s, then 10 s (the doubling is capped at the max)
     * between its five attempts, about 24 s of waiting at most.
     */
    private static final long ESTABLISH_RETRY_BASE_DELAY_MS = 2_000L;
    private static final long ESTABLISH_RETRY_MAX_DELAY_MS = 10_000L;

    /**
     * Bounds how long releaseDns() waits for the old worker; after the timeout the rebuild
     * proceeds and the old thread is left to find it was superseded.
     */
    private static final long OLD_THREAD_JOIN_TIMEOUT_MS = 1_000L;

    private static final String PREF_VPN_LAST_HEARTBEAT_MS = "vpn_last_heartbeat_ms";
    /**
     * Written false in every onCreate() and true only in kill(), so a false value seen at the next
     * onCreate() means the previous process ended without kill().
     */
    private static final String PREF_VPN_CLEAN_SHUTDOWN = "vpn_clean_shutdown";

    /**
     * Overwritten by each failed establish attempt, so it holds the reason from the last attempt
     * when run() writes the OUTAGE log.
     */
    private volatile String lastEstablishFailureDetail = "no attempt recorded";

    /**
     * True only when establish returned null and VpnService.prepare() reported consent missing;
     * run() uses it to choose the permission notification over the reconnect one.
     */
    private volatile boolean lastEstablishFailureIsConsentIssue = false;

    /**
     * Sent as the transport extra on every status broadcast from this service; stays "Unknown"
     * unless other code assigns it.
     */
    public String lastTransport = "Unknown";

    /**
     * Static entry point so the task runner can reach the private watchdogCheck(); it runs on
     * whichever thread calls it, which is the main looper when posted through watchdogHandler.
     */
    public static void runWatchdogCheck(MainVpnService service) {
        service.watchdogCheck();
    }

    /**
     * Deduplicates on the joined key: run() and onStartCommand() both send ("reconnecting",
     * transport), and only the first of those reaches sendBroadcast until a different status is
     * sent.
     */
    public final void broadcastStatus(String status, String transport) {
        String key = status + "|" + transport;
        if (key.equals(lastBroadcast)) return;
        lastBroadcast = key;
        Intent intent = new Intent(ACTION_VPN_STATUS);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_TRANSPORT, transport);
        sendBroadcast(intent);
    }

    /**
     * True only between a successful establish in run() and the next teardown or failed establish.
     */
    public static boolean isActivated() {
        return activated;
    }

    /**
     * For example, right after onStartCommand() launches the worker, and throughout the retry
     * backoff, isRunning is true and activated false, so this returns true.
     */
    public static boolean isEstablishing() {
        return isRunning && !activated;
    }


    /**
     * Each value is read inside its own try block, so one unreadable setting becomes "unreadable"
     * instead of aborting the snapshot; the context argument tags which event triggered the log
     * line.
     */
    final void logSettingsSnapshot(String context) {
        String device;
        try {
            device = Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE
                    + " (SDK " + Build.VERSION.SDK_INT + ") / locale=" + Locale.getDefault();
        } catch (Exception e) {
            device = "unreadable";
        }

        String batteryOpt;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A missing PowerManager reports RESTRICTED rather than unreadable.
            boolean exempt = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
            batteryOpt = exempt ? "EXEMPT" : "RESTRICTED";
        } catch (Exception e) {
            batteryOpt = "unreadable";
        }

        String standbyBucket;
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            standbyBucket = usm != null ? mapStandbyBucket(usm.getAppStandbyBucket()) : "unreadable";
        } catch (Exception e) {
            standbyBucket = "unreadable";
        }

        String deviceIdleMode;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            deviceIdleMode = String.valueOf(pm != null && pm.isDeviceIdleMode());
        } catch (Exception e) {
            deviceIdleMode = "unreadable";
        }

        String privateDns;
        try {
            // Reads the raw global Private DNS keys; a setting that is absent shows up as "null"
            // in the log text.
            String mode = Settings.Global.getString(getContentResolver(), "private_dns_mode");
            String specifier = Settings.Global.getString(getContentResolver(), "private_dns_specifier");
            privateDns = "mode=" + mode + " specifier=" + specifier;
        } catch (Exception e) {
            privateDns = "unreadable";
        }

        String accessibility;
        try {
            accessibility = String.valueOf(DnsGuidanceUtils.isAccessibilityServiceEnabled(this));
        } catch (Exception e) {
            accessibility = "unreadable";
        }

        String deviceAdmin;
        try {
            deviceAdmin = String.valueOf(DnsGuidanceUtils.isDeviceAdminActive(this));
        } catch (Exception e) {
            deviceAdmin = "unreadable";
        }

        String lockedPrefExists;
        try {
            // Reads the boolean stored under "lku", defaulting to false, and reports false when
            // prefs is still null.
            lockedPrefExists = String.valueOf(prefs != null && prefs.getBoolean("lku", false));
        } catch (Exception e) {
            lockedPrefExists = "unreadable";
        }

        String paidBuildFlag;
        try {
            paidBuildFlag = String.valueOf(DnsGuidanceUtils.isIpaFlagSet(this));
        } catch (Exception e) {
            paidBuildFlag = "unreadable";
        }

        String filteringMode;
        try {
            // Falls back to "private_dns" when the key was never written.
            filteringMode = prefs != null ? prefs.getString("filtering_mode", "private_dns") : "unreadable";
        } catch (Exception e) {
            filteringMode = "unreadable";
        }

        String vpnTransportActive;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network activeNetwork = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = activeNetwork != null ? cm.getNetworkCapabilities(activeNetwork) : null;
            // Reports whether the currently active network carries the VPN transport, which is
            // true once this or another VPN is up.
            vpnTransportActive = String.valueOf(caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        } catch (Exception e) {
            vpnTransportActive = "unreadable";
        }

        String alwaysOnVpn;
        try {
            String pkg = Settings.Secure.getString(getContentResolver(), "always_on_vpn_app");
            String lockdown = Settings.Secure.getString(getContentResolver(), "always_on_vpn_lockdown");
            // These secure settings can be unreadable to an ordinary app, so both values being
            // null is reported the same way as an exception.
            if (pkg != null || lockdown != null) {
                alwaysOnVpn = "app=" + pkg + " lockdown=" + lockdown;
            } else {
                alwaysOnVpn = "unreadable (OS-restricted; capture via node-dump tool instead)";
            }
        } catch (Exception e) {
            alwaysOnVpn = "unreadable (OS-restricted; capture via node-dump tool instead)";
        }

        // Logging the snapshot must never break whatever failure path called it.
        try {
            // The whole snapshot is written as a single INFO line under the SELFCHECK tag so it
            // stays together in the log.
            AppLogger.info("SELFCHECK",
                    "context=" + context
                            + " device=[" + device + "]"
                            + " battery_opt=" + batteryOpt
                            + " standby_bucket=" + standbyBucket
                            + " doze=" + deviceIdleMode
                            + " private_dns=[" + privateDns + "]"
                            + " accessibility_enabled=" + accessibility
                            + " device_admin=" + deviceAdmin
                            + " lock_pref=" + lockedPrefExists
                            + " paid=" + paidBuildFlag
                            + " filtering_mode=" + filteringMode
                            + " vpn_transport_active=" + vpnTransportActive
                            + " always_on_vpn=[" + alwaysOnVpn + "]");
        } catch (Throwable ignored) {

        }
    }

    /**
     * Translates the standby bucket constant to a readable name; an unrecognised code keeps its
     * number, for example 7 becomes "UNKNOWN(7)".
     */
    private static String mapStandbyBucket(int bucket) {
        switch (bucket) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE: return "ACTIVE";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET: return "WORKING_SET";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT: return "FREQUENT";
            case UsageStatsManager.STANDBY_BUCKET_RARE: return "RARE";
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED: return "RESTRICTED";
            default: return "UNKNOWN(" + bucket + ")";
        }
    }

    /**
     * The body tap and the "Re-grant" action share one PendingIntent that opens
     * VpnSwitchingActivity in a fresh task; the ongoing notice replaces the foreground one because
     * it reuses NOTIFICATION_ID.
     */
    private void postConsentNeededNotification() {
        Intent intent = new Intent(this, VpnSwitchingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases;
        // FLAG_UPDATE_CURRENT refreshes any existing intent with the same request code.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("FenneTix — Permission Needed")
                .setContentText("VPN permission was lost. Tap to re-grant and restore protection.")
                .setSmallIcon(R.drawable.ic_stat_fennetix)
                .setContentIntent(pi)
                .addAction(R.drawable.ic_stat_fennetix, "Re-grant", pi)
                .setOngoing(true)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, n);
        }
        AppLogger.warn("VPN", "Posted VPN-permission-needed notification — routes to VpnSwitchingActivity on tap");
    }

    /**
     * The "Reconnect" action restarts this service through getForegroundService(), which lands in
     * onStartCommand() and launches a new worker, while tapping the body only opens
     * StatusActivity.
     */
    private void postReconnectNotification() {
        Intent intent = new Intent(this, MainVpnService.class);
        PendingIntent pi = PendingIntent.getForegroundService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent tapIntent = new Intent(this, StatusActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tapPi = PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("FenneTix — Reconnect Needed")
                .setContentText("Filtering is paused. Tap Reconnect to restore protection.")
                .setSmallIcon(R.drawable.ic_stat_fennetix)
                .setContentIntent(tapPi)
                .addAction(R.drawable.ic_stat_fennetix, "Reconnect", pi)
                .setOngoing(true)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, n);
        }

        AppLogger.warn("VPN", "Posted reconnect-needed notification — awaiting user tap");
    }

    /**
     * Checks only TCP reachability of port 443 at dohProbeAddress with a 5-second connect timeout;
     * no TLS or DNS exchange happens, and it blocks, so it must be called off the main thread.
     */
    public final boolean probeDoh() {
        int port = 443;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(dohProbeAddress, port), 5000);
            s.close();

            return true;
        } catch (Exception e) {
            AppLogger.warn("Network", "DoH probe failed — port " + port + " unreachable: " + e.getMessage());

            return false;
        }
    }

    /**
     * Starts a new worker and restarts the watchdog countdown; it refuses after stop or kill so a
     * watchdog rebuild racing with kill() cannot bring the tunnel back.
     */
    public final void recreateDns() {
        if (stopRequested || killed) {
            AppLogger.info("VPN", "recreateDns() — stop/kill in progress, not resurrecting");
            return;
        }
        vpnThread = new Thread(this,"FenneTix");
        // Set before start() so the watchdog and isEstablishing() see the service as running as
        // soon as the thread exists.
        isRunning = true;
        vpnThread.start();
        prefs.edit().putBoolean("isRunning", isRunning).apply(); // Save state
        AppLogger.info("VPN", "DNS service recreated");

        scheduleWatchdog();
    }

    /**
     * Tears down the interface, worker and provider but leaves stopRequested, killed and the
     * foreground state untouched, so recreateDns() can follow; the watchdog calls them in exactly
     * that order.
     */
    final void releaseDns() {
        AppLogger.debug("VPN", "releaseDns() — tearing down VPN tunnel for reconnect");
        Thread threadToJoin = null;
        boolean clearCache = false;
        try {
            // The interface is closed before the provider is stopped, and nulling the field stops
            // the watchdog from treating the tunnel as established.
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
            }
            if (vpnThread != null) {
                threadToJoin = vpnThread;
                isRunning = false;
                activated = false;
                clearCache = true;
                if (provider != null) {
                    // run() sets `running` true before start(),
                    // and the watchdog treats false as dead. It is cleared before stop() so the
                    // provider reads as down from this point.
                    provider.running = false;
                    threadToJoin.interrupt();
                    provider.stop();
                    provider = null;
                } else {
                    threadToJoin.interrupt();
                }
                vpnThread = null;

            }
            if (dnsServers != null) {
                dnsServers.clear();
                dnsServers = null;
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("VPN", "Error during releaseDns()", e);
        }

        // Skips joining when called from the old worker itself, since a thread waiting on itself
        // would just sit out the full timeout; the watchdog runs on the main thread, so it does
        // join.
        if (threadToJoin != null && threadToJoin != Thread.currentThread()) {
            try {
                threadToJoin.join(OLD_THREAD_JOIN_TIMEOUT_MS);
                if (threadToJoin.isAlive()) {
                    AppLogger.warn("VPN", "releaseDns() — old vpnThread still alive after " + OLD_THREAD_JOIN_TIMEOUT_MS
                            + "ms join, proceeding anyway (thread-identity guard covers it)");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join() cleared so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }

        // Only runs when a worker existed: the shared DNS cache is replaced with an empty map and
        // the stopped state is persisted.
        if (clearCache) {
            DnsCache.cache = new HashMap<>();
            AppLogger.info("VPN", "DNS released for recreate — cache cleared");
            prefs.edit().putBoolean("isRunning", isRunning).apply();
        }
    }

    /**
     * Total number of establish() calls per build, not the number of extra tries after the first.
     */
    private static final int MAX_ESTABLISH_RETRIES = 5;

    /**
     * Returns the interface or null; null means the thread was superseded, a stop was requested,
     * the backoff was interrupted, consent was missing (flag set), or all five attempts failed.
     */
    private ParcelFileDescriptor establishWithRetry(Builder builder) {
        long backoffMs = ESTABLISH_RETRY_BASE_DELAY_MS;
        for (int attempt = 1; attempt <= MAX_ESTABLISH_RETRIES; attempt++) {
            // Checked before each attempt so a superseded thread never creates an interface that
            // would compete with the newer thread's.
            if (Thread.currentThread() != vpnThread) {
                AppLogger.info("VPN", "establishWithRetry — superseded by a newer VPN thread, aborting before establish()");
                return null;
            }
            if (stopRequested) {
                AppLogger.info("VPN", "establishWithRetry — stop requested, aborting");
                return null;
            }
            boolean threw = false;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = builder.establish();
                if (pfd == null) {
                    lastEstablishFailureDetail = "returned null";
                }
            } catch (Exception e) {
                AppLogger.warn("VPN", "establish() threw on attempt " + attempt + "/" + MAX_ESTABLISH_RETRIES + ": " + e.getMessage());
                lastEstablishFailureDetail = e.getClass().getSimpleName() + ": " + e.getMessage();
                threw = true;
            }
            if (pfd != null) {
                if (attempt > 1) {
                    AppLogger.info("VPN", "establish() succeeded on attempt " + attempt + "/" + MAX_ESTABLISH_RETRIES);
                }
                lastEstablishFailureIsConsentIssue = false;
                return pfd;
            }
            // A thrown exception skips the consent check and always retries; only a null return
            // consults prepare(), whose non-null consent Intent means permission is gone and
            // retrying cannot help.
            if (!threw) {
                if (VpnService.prepare(this) != null) {
                    lastEstablishFailureIsConsentIssue = true;
                    AppLogger.warn("VPN", "establish() returned null and VpnService.prepare() confirms consent is"
                            + " not held — stopping retry loop (consent problem, not transient)");
                    return null;
                }
                AppLogger.warn("VPN", "establish() returned null but VpnService.prepare() confirms consent IS"
                        + " held — treating as transient, retrying");
            }
            lastEstablishFailureIsConsentIssue = false;
            AppLogger.warn("VPN", "establish() returned null — attempt " + attempt + "/" + MAX_ESTABLISH_RETRIES);
            // Re-sent after every failed attempt, but broadcastStatus() drops the repeats once
            // "reconnecting" is already the last status.
            broadcastStatus("reconnecting", lastTransport);
            if (attempt < MAX_ESTABLISH_RETRIES) {
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException e) {
                    AppLogger.info("VPN", "establishWithRetry — interrupted during backoff, aborting");
                    Thread.currentThread().interrupt();
                    return null;
                }
                // Doubles the wait for the next attempt, e.g. 8000 ms becomes min(16000, 10000) =
                // 10000 ms.
                backoffMs = Math.min(backoffMs * 2, ESTABLISH_RETRY_MAX_DELAY_MS);
            }
        }
        return null;
    }

    /**
     * Creates the low-importance channel (recreating an existing channel with the same id just
     * updates it) and enters the foreground; called from onStartCommand() and again after a
     * successful establish, where it replaces any permission or reconnect notice.
     */
    private void startForegroundWithNotification() {
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "FenneTix DNS Protection",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows when DNS filtering is active via VPN fallback");
        channel.setShowBadge(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, StatusActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("FenneTix Active")
                .setContentText("DNS filtering via VPN fallback")
                .setSmallIcon(R.drawable.ic_stat_fennetix)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();

        // A service started as a foreground service must call startForeground() promptly, which is
        // why onStartCommand() does this before launching the worker.
        startForeground(NOTIFICATION_ID, notification);
        AppLogger.info("VPN", "Foreground notification started");
    }

    /**
     * Removing the pending callback first keeps at most one check queued even when
     * onStartCommand(), recreateDns() and the watchdog itself all schedule.
     */
    private void scheduleWatchdog() {
        if (watchdogHandler == null) return;
        watchdogHandler.removeCallbacks(watchdogRunnable);
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);
    }

    private void cancelWatchdog() {
        if (watchdogHandler != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
        }
    }

    // Writes a heartbeat, then rebuilds the tunnel if the VPN thread or the DNS provider died.
    private void watchdogCheck() {
        // The heartbeat is written before the running check, so every check, including those that
        // find the service stopped, refreshes the timestamp checkUncleanRestart() reads later.
        try {
            prefs.edit().putLong(PREF_VPN_LAST_HEARTBEAT_MS, System.currentTimeMillis()).apply();
        } catch (Exception e) {
            AppLogger.debug("VPN", "Watchdog heartbeat write failed: " + e.getMessage());
        }
        // No reschedule here: once stopped, the chain of checks ends until onStartCommand() or
        // recreateDns() schedules again.
        if (stopRequested || !isRunning) {
            AppLogger.debug("VPN", "Watchdog — service not marked running, skipping check");
            return;
        }
        // Reads each volatile field once so the decisions below work on one consistent snapshot
        // even if another thread changes them meanwhile.
        Thread currentThread = vpnThread;
        ParcelFileDescriptor currentInterface = vpnInterface;
        DnsProvider currentProvider = provider;
        boolean threadDead = currentThread == null || !currentThread.isAlive();
        // The provider is only judged once an interface exists; e.g. a live thread with a null
        // interface is neither dead case, so it counts as still establishing.
        boolean providerDead = currentInterface != null && (currentProvider == null || !currentProvider.running);
        if (!threadDead && !providerDead) {
            if (currentInterface == null) {
                AppLogger.debug("VPN", "Watchdog — still establishing (thread alive, no interface yet), leaving it alone");
            } else {
                AppLogger.debug("VPN", "Watchdog — tunnel healthy");
            }
            scheduleWatchdog();
            return;
        }
        // Checked again because kill() may run between the health test and the rebuild.
        if (stopRequested) {
            AppLogger.info("VPN", "Watchdog — stop requested since check began, aborting rebuild");
            return;
        }
        // Until the mode switch's grace period ends, rebuilds are skipped but the watchdog keeps
        // polling.
        if (System.currentTimeMillis() < DnsFallbackManager.modeSwitchGraceEndMillis) {
            AppLogger.info("VPN", "Watchdog — VPN restart suppressed (DoH-unreachable cool-down), skipping rebuild");
            scheduleWatchdog();
            return;
        }
        AppLogger.warn("VPN", "Watchdog — tunnel expected up but appears down (threadDead=" + threadDead
                + ", providerDead=" + providerDead + "), rebuilding");
        // Provider death gets its own OUTAGE cause and settings snapshot; a dead thread alone goes
        // straight to the rebuild.
        if (providerDead) {
            AppLogger.warn("OUTAGE", "cause=PROVIDER_DIED detail=DNS provider loop stopped running while the tunnel interface was still up");
            logSettingsSnapshot("watchdog_provider_dead");
        }
        // Release must come first: it closes the old interface and joins the old thread before
        // recreateDns() installs a new vpnThread.
        releaseDns();
        recreateDns();
    }

    private InetAddress addDnsServer(Builder builder, String format, byte[] ipv6Template, Endpoint endpoint) throws UnknownHostException {
        int serverNum = dnsServers.size();
        String alias;
        if (endpoint.address.contains("/")) {
            // DoH endpoint given as a URL path, assign a pseudo DNS address
            alias = String.format(format, serverNum + 2);
        } else {
            InetAddress address = InetAddress.getByName(endpoint.address);
            if (address instanceof Inet6Address && ipv6Template == null) {
                AppLogger.warn("DNS", "Ignoring IPv6 DNS server (no IPv6 support): " + address);
                return null;
            } else {
                if (address instanceof Inet4Address) {
                    alias = String.format(format, serverNum + 2);
                } else if (address instanceof Inet6Address) {
                    // Writes the alias number into the last byte of the caller's template array,
                    // the byte left free by the /120 prefix, and records that address without
                    // adding a route in this branch.
                    ipv6Template[ipv6Template.length - 1] = (byte) (serverNum + 2);
                    InetAddress routeAddress = InetAddress.getByAddress(ipv6Template);
                    dnsServers.put(routeAddress.getHostAddress(), endpoint);
                    return routeAddress;
                } else {
                    return null;
                }
            }
        }
        dnsServers.put(alias, endpoint);
        // A /32 route sends only traffic to this alias into the tunnel, so all other traffic keeps
        // using the normal network.
        builder.addRoute(alias, 32);

        return InetAddress.getByName(alias);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mainBinder;
    }

    private final IBinder mainBinder = new VpnBinder();

    static long lastNetworkChangeTime = 0;
    public static boolean networkChangeScheduled;


    /**
     * Off the main thread it reposts itself and returns at once, so teardown always runs on the
     * main looper and callers cannot assume it has finished; a fresh main-looper Handler stands in
     * when onCreate() never ran.
     */
    public void kill() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            Handler posterHandler = watchdogHandler;
            if (posterHandler == null) posterHandler = new Handler(Looper.getMainLooper());
            // Task 1: run kill() on the main thread
            posterHandler.post(new VpnTaskRunner(this, 1));
            return;
        }

        // onRevoke() calls kill(), whose stopSelf() leads to onDestroy() calling kill() again,
        // which ends here.
        if (killed) {
            AppLogger.debug("VPN", "kill() — already killed, no-op");
            return;
        }
        killed = true;
        AppLogger.info("VPN", "kill() — stopping VPN service");
        String trigger = "explicit_stop_or_consent_revoked";
        try {
            // Inside the mode-switch grace window the kill is attributed to unreachable DoH in the
            // OUTAGE log instead of an explicit stop.
            boolean cooldownActive = System.currentTimeMillis() < DnsFallbackManager.modeSwitchGraceEndMillis;
            if (cooldownActive) {
                trigger = "likely_DoH_unreachable(FAILURE_KILL_THRESHOLD)";
            }
        } catch (Exception ignored) {

        }
        AppLogger.warn("OUTAGE", "cause=KILLED detail=trigger=" + trigger);
        logSettingsSnapshot("kill");
        // Set before the worker is interrupted so a worker still in its retry loop, and any
        // watchdog rebuild, see the stop and give up.
        stopRequested = true;
        activated = false;

        cancelWatchdog();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIFICATION_ID);

        Thread toJoin = null;
        boolean clearCache = false;
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
            }
            if (vpnThread != null) {
                toJoin = vpnThread;
                isRunning = false;
                clearCache = true;
                if (provider != null) {
                    provider.running = false;
                    toJoin.interrupt();
                    provider.stop();
                    provider = null;
                } else {
                    toJoin.interrupt();
                }
                vpnThread = null;
            }
            if (dnsServers != null) {
                dnsServers = null;
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("VPN", "Error during kill()", e);
        }

        try {
            // Marks this shutdown as clean so the next onCreate() does not report an unclean
            // restart.
            prefs.edit().putBoolean(PREF_VPN_CLEAN_SHUTDOWN, true).apply();
        } catch (Exception e) {
            AppLogger.debug("VPN", "kill() — clean-shutdown flag write failed: " + e.getMessage());
        }

        broadcastStatus("off", "");

        // Requests the service stop; onDestroy() will follow and call kill() again, which the
        // killed flag turns into a no-op.
        stopSelf();
        // As in releaseDns(), the cache reset and persisted flag only happen when a worker
        // existed.
        if (clearCache) {
            DnsCache.cache = new HashMap<>();
            AppLogger.info("VPN", "VPN service stopped — cache cleared");
            prefs.edit().putBoolean("isRunning", isRunning).apply();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.info("VPN", "onStartCommand — starting VPN service");
        stopRequested = false;
        killed = false;
        startForegroundWithNotification();

        vpnThread = new Thread(this, "FenneTix");
        isRunning=true;
        vpnThread.start();
        broadcastStatus("reconnecting", lastTransport);
        prefs.edit().putBoolean("isRunning", isRunning).apply();

        scheduleWatchdog();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        AppLogger.info("VPN", "MainVpnService.onCreate()");
        prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        checkUncleanRestart();
        Context applicationContext = getApplicationContext();
        DnsCache.context = applicationContext.getApplicationContext();
        DnsCache.prefs = applicationContext.getSharedPreferences("prefs", MODE_PRIVATE);
        watchdogHandler = new Handler(Looper.getMainLooper());
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new NetworkChangeCallback(this);
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);
        logSettingsSnapshot("service_start");
    }

    /**
     * Example: the previous process wrote a heartbeat at T with isRunning true and then died
     * without kill(), so the flag is still false and the log reports (now − T) / 1000 seconds
     * down. The default of true keeps a first launch from reporting, and writing false afterwards
     * makes this process count as unclean unless kill() runs.
     */
    private void checkUncleanRestart() {
        try {
            boolean lastKnownRunning = prefs.getBoolean("isRunning", false);
            long lastHeartbeat = prefs.getLong(PREF_VPN_LAST_HEARTBEAT_MS, 0);
            boolean cleanShutdown = prefs.getBoolean(PREF_VPN_CLEAN_SHUTDOWN, true);
            if ((lastKnownRunning || lastHeartbeat > 0) && !cleanShutdown) {
                long downMs = lastHeartbeat > 0 ? System.currentTimeMillis() - lastHeartbeat : -1;
                AppLogger.warn("OUTAGE",
                        "cause=UNCLEAN_RESTART detail=process terminated without a clean teardown"
                                + " (possible: OOM/battery/doze kill, reboot, native crash, or force-stop);"
                                + " down ~" + (lastHeartbeat > 0 ? downMs / 1000 : -1) + "s since last heartbeat");
                logSettingsSnapshot("unclean_restart");
            }
            prefs.edit().putBoolean(PREF_VPN_CLEAN_SHUTDOWN, false).apply();
        } catch (Exception e) {
            AppLogger.debug("VPN", "checkUncleanRestart() — read failed, skipping: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.info("VPN", "onDestroy() — service being destroyed");
        AppLogger.warn("OUTAGE", "cause=SERVICE_DESTROYED detail=onDestroy() called");
        logSettingsSnapshot("onDestroy");
        // kill() runs before super.onDestroy() and before the callback is unregistered, so
        // teardown uses the still-live service state.
        this.kill(); // Stop DnsProvider
        activated = false;
        super.onDestroy();
        if(networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback); // Unregister from network change detection
            networkCallback = null;
        }
    }
    @Override
    public void onRevoke() {
        // kill() only tears down this service's own interface/notification and does not
        // try to re-establish anything.
        AppLogger.warn("OUTAGE", "cause=CONSENT_REVOKED detail=system revoked VPN consent"
                + " (another always-on VPN took over, or the user revoked it in system settings)");
        logSettingsSnapshot("onRevoke");

        // kill() sets stopRequested, so the watchdog will not rebuild the tunnel after consent was
        // revoked.
        kill();
    }

    @Override
    public void run() {
        AppLogger.info("VPN", "run() — building VPN tunnel");
        broadcastStatus("reconnecting", lastTransport);
        ParcelFileDescriptor newInterface = null;
        try {
            // A thread replaced between start() and this point exits without touching shared
            // state.
            if (Thread.currentThread() != vpnThread) {
                AppLogger.info("VPN", "run() — superseded before starting, aborting");
                return;
            }
            // Each build starts from an empty DNS cache, and the two upstream hosts are passed to
            // DnsCache.cacheDomain before the tunnel is established.
            DnsCache.cache = new HashMap<>();

            DnsCache.cacheDomain(DnsCache.createEndpoint(DnsCache.getServerUrl()).address);
            DnsCache.cacheDomain(DnsCache.createEndpoint(DnsCache.prefs == null ? "doh.fennetix.org/doh/family-filter/"
                    : DnsCache.prefs.getString("secondary_server", "doh.fennetix.org/doh/family-filter/")).address);

            Builder builder = new Builder().setSession("FenneTix").setMtu(1500);
            // Excluding this app keeps its own upstream DNS connections outside the tunnel; the
            // store package is also excluded, and a missing package only raises an exception that
            // is ignored.
            builder.addDisallowedApplication(getPackageName());
            try { builder.addDisallowedApplication("com.android.vending"); } catch (Exception ignored) {}

            // Use the first subnet the builder accepts.
            String subnetFormat = null;
            for (String s : new String[]{"10.0.0", "192.0.2", "198.51.100", "203.0.113", "192.168.50"}) {
                try { builder.addAddress(s + ".1", 24); subnetFormat = s + ".%d"; break; } catch (IllegalArgumentException e) {}
            }

            // Add an IPv6 address only where the builder accepts it.
            byte[] ipv6Template = new byte[]{32, 1, 13, (byte) 184, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // The /120 prefix leaves the final byte free for the IPv6 server aliases
            // addDnsServer() writes; on failure the template is nulled so IPv6 servers are
            // skipped.
            try {
                InetAddress ipv6 = InetAddress.getByAddress(ipv6Template);
                builder.addAddress(ipv6, 120);
            } catch (Exception e) {
                AppLogger.warn("VPN", "IPv6 not available — continuing with IPv4 only");
                ipv6Template = null;
            }

            primaryServer = (Endpoint)(DnsCache.createEndpoint(DnsCache.getServerUrl()).clone());
            secondaryServer = (Endpoint)(DnsCache.createEndpoint(DnsCache.prefs == null ? "doh.fennetix.org/doh/family-filter/"
                    : DnsCache.prefs.getString("secondary_server", "doh.fennetix.org/doh/family-filter/")).clone());

            // A fresh map per build; since addDnsServer() numbers aliases by its size, it must
            // start empty for the primary to get .2.
            dnsServers = new HashMap<>();

            aliasPrimary = addDnsServer(builder, subnetFormat, ipv6Template, primaryServer);
            aliasSecondary = addDnsServer(builder, subnetFormat, ipv6Template, secondaryServer);
            AppLogger.info("DNS", "Primary: " + DnsGuidanceUtils.classifyFilterHost(primaryServer.address));
            AppLogger.info("DNS", "Secondary: " + DnsGuidanceUtils.classifyFilterHost(secondaryServer.address));

            // The system is given the alias addresses, not the real servers, so queries enter the
            // tunnel and are mapped back through dnsServers.
            builder.addDnsServer(aliasPrimary).addDnsServer(aliasSecondary);

            // Blocking mode for the descriptor the provider will read from.
            builder.setBlocking(true);
            // Allowing both families lets traffic of a family with no tunnel address bypass the
            // tunnel instead of being blocked.
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);

            // May block for up to about 24 seconds of backoff across the five attempts.
            newInterface = establishWithRetry(builder);

            // A newer thread may have started during the retries; this result is closed so only
            // the current thread's interface stays live.
            if (Thread.currentThread() != vpnThread) {
                AppLogger.info("VPN", "run() — superseded by a newer VPN thread,"
                        + " discarding this establish() result");
                if (newInterface != null) {
                    try { newInterface.close(); } catch (Exception ignored) {}
                }
                return;
            }
            // Failure clears both flags and persists them, then chooses between a silent exit, a
            // permission prompt and a reconnect prompt.
            if (newInterface == null) {
                isRunning = false;
                activated = false;
                prefs.edit().putBoolean("isRunning", isRunning).apply();
                // A stop or interrupt means the failure was requested, so the user is not
                // prompted.
                if (stopRequested || Thread.currentThread().isInterrupted()) {
                    AppLogger.info("VPN", "run() — establish() aborted internally (stop/interrupt),"
                            + " skipping reconnect notification");
                    return;
                }
                if (lastEstablishFailureIsConsentIssue) {
                    AppLogger.error("VPN", "establish() returned null — VPN consent not held,"
                            + " stopping (not retryable, needs re-grant via VpnSwitchingActivity)");
                    AppLogger.warn("OUTAGE", "cause=CONSENT_NOT_HELD detail=" + lastEstablishFailureDetail);
                    logSettingsSnapshot("consent_not_held");
                    broadcastStatus("needs_permission", lastTransport);
                    postConsentNeededNotification();
                } else {
                    AppLogger.error("VPN", "establish() failed after " + MAX_ESTABLISH_RETRIES
                            + " attempts — filter is down, prompting user to reconnect");
                    AppLogger.warn("OUTAGE", "cause=ESTABLISH_FAILED detail=" + lastEstablishFailureDetail);
                    logSettingsSnapshot("establish_failed");
                    broadcastStatus("needs_reconnect", lastTransport);
                    postReconnectNotification();
                }
                return;
            }

            // The interface is published before activated is set, so the watchdog sees an
            // established tunnel as soon as the service reports active.
            vpnInterface = newInterface;
            activated = true;
            AppLogger.info("VPN", "VPN tunnel established — starting DNS provider");
            logSettingsSnapshot("establish_success");
            // Re-posting the foreground notification replaces any permission or reconnect notice
            // that shares NOTIFICATION_ID.
            startForegroundWithNotification();

            // Dismiss the "allow VPN permission" notification the moment protection is active again
            NotificationManager nmVpn = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nmVpn != null) {
                nmVpn.cancel(1002);
            }
            DnsFallbackManager.vpnPermissionNotified = false;
            AppLogger.info("DnsFallbackManager", "VPN-permission-needed notification cancelled");

            broadcastStatus("active", lastTransport);

            provider = new DnsTunnelProvider(vpnInterface, this);
            // The watchdog's providerDead test reads this flag, so it is set before start().
            provider.running = true;
            provider.start();

        } catch (Exception e) {
            // Any exception ends the worker without clearing isRunning or posting a notice; the
            // watchdog then sees a dead thread and rebuilds unless a stop or cool-down applies.
            AppLogger.errorWithCause("VPN", "Fatal error in VPN run()", e);
        }
    }
}
