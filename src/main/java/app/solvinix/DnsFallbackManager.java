/*
 * Chooses between Private DNS and a VPN fallback for filtering, and holds the state that the
 * periodic health check reads. A mode switch has two steps: requestModeSwitch stores a pending
 * mode, then commitPendingMode copies it into filtering_mode and calls applyFilteringMode. For
 * "private_dns", applyFilteringMode stops the VPN and schedules a 60-second check on one daemon
 * thread; for "vpn", it tears the check down and may start the VPN. Static volatile fields hold
 * the notification flags, captive-portal state, grace end, self-heal budget and probe time, which
 * are shared with DnsHealthTask, and getProtectionState combines them into a single state.
 * Starting the VPN needs the user's consent; without it, one persistent notification is posted
 * instead.
 */
package app.solvinix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fennetix.androidapp.Activities.VpnSwitchingActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DnsFallbackManager {
    /**
     * Application context, so holding the manager doesn't keep any activity alive.
     */
    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Created lazily by scheduleHealthCheck and shut down by applyFilteringMode("vpn"). A non-null
     * healthCheckFuture that isn't cancelled means a check is already scheduled.
     */
    public ScheduledExecutorService executor;
    public ScheduledFuture healthCheckFuture;
    /**
     * Each periodic run reads this gate and does nothing while it is false.
     */
    public boolean enabled = false;
    /**
     * Moves re-enable and restore tasks from the health-check thread onto the main thread.
     */
    public final Handler mainHandler;

    // Whether the port-blocked notification has been posted
    public static volatile boolean portBlockedNotified = false;
    /**
     * Set when the paused_temp branch posts a delayed re-enable and cleared when that task runs,
     * so at most one re-enable is queued at a time.
     */
    public boolean reconnectPending = false;
    /**
     * Set once the VPN-consent notification is posted, so later start attempts only log. It is
     * cleared when consent returns, or when the post is skipped because POST_NOTIFICATIONS is
     * missing.
     */
    public static volatile boolean vpnPermissionNotified = false;

    // Captive portal state
    public static volatile boolean captivePortalActive = false;
    // Selects between the informed and paused captive-portal states
    public static volatile boolean captiveInformed = true;

    // End of the 30-second grace period after switching to private_dns
    public static volatile long modeSwitchGraceEndMillis = 0;

    // Self-heal retry budget: delays between spaced attempts
    public static final long[] selfHealDelaysMillis = {60_000L, 120_000L, 300_000L};
    /**
     * Index into selfHealDelaysMillis. Once it reaches 3, self-heal stops until a "hostname"
     * reading resets it to 0.
     */
    public static int healAttempts = 0;
    /**
     * Measured on the elapsedRealtime clock, unlike the wall-clock grace and probe fields, so
     * changing the device clock doesn't move it.
     */
    public static long nextHealAllowedAt = 0L;
    // When the DoT probes last ran; the next run waits five minutes
    public static volatile long lastProbeMillis = 0L;

    /**
     * The public resolver the reachability test connects to; runs and tests may point it at this
     * machine.
     */
    public static String reachabilityHost = "8.8.8.8";

    /**
     * The "prefs" file is the same one wrapPrefs unwraps to, so the pending mode and the committed
     * mode are stored side by side.
     */
    public DnsFallbackManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Counts a TCP connect to port 53 of reachabilityHost within 3 s as internet access; any
     * IOException, including a timeout, returns false. It can block for up to 3 s, and Android
     * refuses network I/O on the main thread, so its callers here run on the health-check thread.
     */
    public static boolean hasInternetConnection() {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(reachabilityHost, 53), 3000);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Modes other than "vpn" and "private_dns", such as the paused ones, are only logged. In vpn
     * mode the check and its thread are stopped first. The VPN starts only if startVpn is true, a
     * Private DNS hostname is configured, the VPN isn't already running and Private DNS isn't
     * active.
     */
    public final void applyFilteringMode(String mode, boolean startVpn) {
        AppLogger.info("DnsFallbackManager", "Filtering mode → " + mode);
        if ("vpn".equals(mode)) {
            if (healthCheckFuture != null) {
                healthCheckFuture.cancel(false);
                healthCheckFuture = null;
            }
            if (executor != null) {
                // shutdownNow also interrupts a check that is already running, for example one
                // sleeping between DoT probes.
                executor.shutdownNow();
                executor = null;
            }
            // Don't start VPN while Private DNS is active
            if (startVpn && hasPrivateDnsConfig() && !MainVpnService.isActivated() && !DnsGuidanceUtils.privateDnsActive) {
                startVpnFallback();
            }
        } else if ("private_dns".equals(mode)) {
            // Set grace period before the VPN shutdown
            modeSwitchGraceEndMillis = System.currentTimeMillis() + 30_000;
            stopVpnFallback();
            // Calling this again is harmless: it reuses a live executor and won't schedule a
            // second check.
            scheduleHealthCheck();
        }
    }

    /**
     * Only the pending key is written, so filtering_mode stays as it is until commitPendingMode
     * runs or rollbackPendingMode drops the request. apply() updates memory at once and writes to
     * disk asynchronously.
     */
    public final void requestModeSwitch(String mode) {
        ((SharedPreferences) ((ViewBehaviorAdapter) wrapPrefs().wrapped).wrapped).edit()
                .putString("pending_filtering_mode", mode)
                .apply();
        AppLogger.info("DnsFallbackManager", "Mode switch requested (not saved yet) -> " + mode);
    }

    /** Commits the pending mode if it matches expectedMode (any when null) and applies it; returns whether a mode was committed. */
    public final boolean commitPendingMode(String expectedMode, boolean startVpn) {
        SharedPreferences sp = (SharedPreferences) ((ViewBehaviorAdapter) wrapPrefs().wrapped).wrapped;
        String pending = sp.getString("pending_filtering_mode", null);
        String committed = null;
        // A null expectedMode accepts whatever is pending. A mismatch leaves the pending value in
        // place and returns false without applying anything.
        if (pending != null && (expectedMode == null || expectedMode.equals(pending))) {
            sp.edit().remove("pending_filtering_mode").apply();
            sp.edit().putString("filtering_mode", pending).apply();
            committed = pending;
        }
        if (committed == null) return false;
        // Applied only after filtering_mode is written, so any health check this schedules reads
        // the new mode.
        applyFilteringMode(committed, startVpn);
        return true;
    }

    /**
     * Returns "private_dns" when no mode has been committed yet.
     */
    public final String getFilteringMode() {
        return prefs.getString("filtering_mode", "private_dns");
    }

    /**
     * Check order sets precedence: pauses, then captive portal, then active Private DNS, then an
     * active VPN.
     */
    public final String getProtectionState() {
        // For example, mode "vpn" with captivePortalActive true and captiveInformed false gives
        // "captive_portal_paused", even while the VPN is running.
        String mode = getFilteringMode();
        if ("paused_temp".equals(mode)) return "paused_temp";
        if ("paused_manual".equals(mode)) return "paused_manual";
        if (captivePortalActive) return captiveInformed ? "captive_portal_informed" : "captive_portal_paused";
        if (DnsGuidanceUtils.privateDnsActive) return "private_dns";
        if (MainVpnService.isActivated()) return "vpn_fallback";
        return "unprotected";
    }

    /**
     * True when the encrypted store holds a non-empty "pdv". Otherwise it is true only when the
     * plain prefs hold isFirstTime == 1; a missing key reads as -1 and gives false.
     */
    public final boolean hasPrivateDnsConfig() {
        String fromSecure = SecurePrefs.getSecurePrefs(context).getString("pdv", "");
        if (!fromSecure.isEmpty()) return true;
        return prefs.getInt("isFirstTime", -1) == 1;
    }

    // Wraps the regular preferences in two adapter layers; callers unwrap them again
    public final ViewBehaviorAdapter wrapPrefs() {
        return new ViewBehaviorAdapter(new ViewBehaviorAdapter(prefs));
    }

    /**
     * Records private_dns as pending, then picks a hostname: dot_hostname_cache first, or the
     * encrypted pdv value if that is empty. With a hostname, it sets the accessibility service's
     * shared value and flag and opens settings, and leaving the commit to commitPendingMode. With
     * no hostname, the pending request is removed so no stale switch stays behind.
     */
    public final void reenablePrivateDns() {
        requestModeSwitch("private_dns");
        String cached = prefs.getString("dot_hostname_cache", "");
        if (cached.isEmpty()) {
            cached = SecurePrefs.getSecurePrefs(context).getString("pdv", "");
        }
        if (!cached.isEmpty()) {
            MyAccessibilityService.dotValue.set(cached);
            MyAccessibilityService.setDNS.set(true);
            MyAccessibilityService.openSettings(context, false);
            // Logs only the host's category from classifyFilterHost, never the hostname itself.
            AppLogger.info("DnsFallbackManager", "Re-enabling Private DNS (" + DnsGuidanceUtils.classifyFilterHost(cached) + ")");
        } else {
            AppLogger.warn("DnsFallbackManager", "Cannot re-enable, no cached hostname");
            ((SharedPreferences) ((ViewBehaviorAdapter) wrapPrefs().wrapped).wrapped).edit().remove("pending_filtering_mode").apply();
        }
    }

    /**
     * The pending value is read only for the log message; the key is removed even when nothing was
     * pending.
     */
    public final void rollbackPendingMode() {
        String pending = ((SharedPreferences) ((ViewBehaviorAdapter) wrapPrefs().wrapped).wrapped).getString("pending_filtering_mode", null);
        ((SharedPreferences) ((ViewBehaviorAdapter) wrapPrefs().wrapped).wrapped).edit().remove("pending_filtering_mode").apply();
        if (pending != null) AppLogger.warn("DnsFallbackManager", "Mode switch to " + pending + " rolled back, staying in " + getFilteringMode());
    }

    /**
     * Recreates the executor if applyFilteringMode shut it down. The first run comes after 60 s,
     * and each later run 60 s after the previous one finishes (fixed delay), so a slow run with
     * probes and a 5 s sleep never overlaps the next.
     */
    public final void scheduleHealthCheck() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor(new HealthCheckThreadFactory());
        }
        // A cancelled future allows a new one to be scheduled; a live one makes this call do
        // nothing.
        if (healthCheckFuture != null && !healthCheckFuture.isCancelled()) return;
        healthCheckFuture = executor.scheduleWithFixedDelay(new DnsHealthTask(this, 0), 60, 60, TimeUnit.SECONDS);
        AppLogger.info("DnsFallbackManager", "Health check scheduled every 60s");
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN consent, and only then is the
     * service started. Without consent, the first call posts an ongoing notification that opens
     * VpnSwitchingActivity. Later calls only log until consent returns, so repeated health checks
     * don't keep trying a start that can't establish the VPN.
     */
    public final void startVpnFallback() {
        Intent prepareIntent = VpnService.prepare(context);
        if (prepareIntent == null) {
            if (vpnPermissionNotified) {
                NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Consent is back, so the re-grant notification is withdrawn before the VPN is
                // started.
                if (mgr != null) mgr.cancel(VPN_PERM_NOTIFICATION_ID);
                vpnPermissionNotified = false;
                AppLogger.info("DnsFallbackManager", "VPN-permission-needed notification cancelled");
            }
            try {
                // startForegroundService allows the start from the background, but the service
                // must then call startForeground within a few seconds.
                context.startForegroundService(new Intent(context, MainVpnService.class));
                AppLogger.info("DnsFallbackManager", "VPN fallback started");
            } catch (Exception e) {
                AppLogger.errorWithCause("DnsFallbackManager", "Failed to start VPN fallback", e);
            }
        } else if (!vpnPermissionNotified) {
            vpnPermissionNotified = true;
            AppLogger.warn("DnsFallbackManager", "VPN consent not held — not starting VPN fallback (would fail establish()); posting re-grant notification instead of restart-looping");
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                // Creating a channel that already exists doesn't reset the user's settings for it,
                // so this runs on every post.
                NotificationChannel channel = new NotificationChannel(DnsFallbackManager.HEALTH_CHANNEL, "Sentrynet Health Alerts", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Alerts when DNS filtering needs attention");
                mgr.createNotificationChannel(channel);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        AppLogger.warn("DnsFallbackManager", "POST_NOTIFICATIONS not granted — skipping VPN-permission-needed notification");
                        // Cleared so a later call tries again once the permission has been
                        // granted.
                        vpnPermissionNotified = false;
                        return;
                    }
                }
                Intent tapIntent = new Intent(context, VpnSwitchingActivity.class);
                tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // PendingIntents must state their mutability from API 31 on; UPDATE_CURRENT
                // refreshes an existing one with request code 0.
                PendingIntent tapAction = PendingIntent.getActivity(context, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DnsFallbackManager.HEALTH_CHANNEL);
                builder.setSmallIcon(2131623936);
                builder.setContentTitle("Filtering Paused — Permission Needed");
                builder.setContentText("VPN permission was lost. Tap to re-grant and restore protection.");
                // Ongoing and not auto-cancelled, so it stays until startVpnFallback cancels it by
                // the same ID after consent returns.
                builder.setOngoing(true);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setContentIntent(tapAction);
                builder.setAutoCancel(false);
                mgr.notify(VPN_PERM_NOTIFICATION_ID, builder.build());
                AppLogger.info("DnsFallbackManager", "VPN-permission-needed notification posted");
            }
        } else {
            AppLogger.debug("DnsFallbackManager", "VPN consent still not held — re-grant notification already posted, skipping restart");
        }
    }

    
    /**
     * Exceptions are logged, not thrown, so applyFilteringMode still goes on to schedule the
     * health check after a failed stop.
     */
    public final void stopVpnFallback() {
        try {
            context.stopService(new Intent(context, MainVpnService.class));
            AppLogger.info("DnsFallbackManager", "VPN fallback stopped");
        } catch (Exception e) {
            AppLogger.errorWithCause("DnsFallbackManager", "Failed to stop VPN fallback", e);
        }
    }

    /**
     * One channel is shared by the VPN-consent alert here and the port-blocked alert in
     * DnsHealthTask.
     */
    static final String HEALTH_CHANNEL = "cb_health_alerts";
    private static final int VPN_PERM_NOTIFICATION_ID = 1002;
}
