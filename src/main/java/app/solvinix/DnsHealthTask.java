/*
 * A single Runnable class with two jobs, chosen by kind. Kind 0 is the periodic check, which does
 * nothing unless the manager is enabled and then branches on the committed filtering mode. In
 * paused_temp it queues one delayed re-enable once internet is back. In vpn it restarts a VPN that
 * has dropped. In other modes it self-heals a disabled Private DNS on a spaced retry budget, and,
 * at most every five minutes, probes DoT to detect a network-wide port 853 block and alert the
 * user. Any other kind runs later on the main thread: it clears reconnectPending and re-enables
 * Private DNS if the mode is still paused_temp.
 */
package app.solvinix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import app.dns.CommonUtils;

import format.MessageFormatter;

import com.fennetix.androidapp.Activities.PortBlockedActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import androidx.core.app.NotificationCompat;

/**
 * kind 0 is the periodic check, run on the health-check thread. Any other kind is the delayed
 * re-enable that case 0 posts to the main handler.
 */
public final class DnsHealthTask implements Runnable {
    public final DnsFallbackManager manager;
    public final int kind;

    public DnsHealthTask(DnsFallbackManager dnsFallbackManager, int kind) {
        this.kind = kind;
        this.manager = dnsFallbackManager;
    }

    @Override
    public final void run() {
        // kind is fixed at construction: 0 comes from scheduleHealthCheck and 1 from the
        // paused_temp branch below.
        switch (kind) {
            case 0: {
                DnsFallbackManager dnsFallbackManager = this.manager;
                // While disabled, each run returns immediately, but the schedule keeps firing.
                if (dnsFallbackManager.enabled) {
                    String mode = dnsFallbackManager.getFilteringMode();
                    if ("paused_temp".equals(mode)) {
                        // reconnectPending is checked first, so the 3 s reachability test is
                        // skipped while a re-enable is already queued.
                        if (!dnsFallbackManager.reconnectPending && DnsFallbackManager.hasInternetConnection()) {
                            dnsFallbackManager.reconnectPending = true;
                            AppLogger.info("DnsFallbackManager", "Internet detected in PAUSED_TEMP — re-enabling Private DNS in 2 min");
                            // For example, internet seen at run time t posts kind 1 for t + 120 s.
                            // Runs in between find reconnectPending true and do nothing.
                            dnsFallbackManager.mainHandler.postDelayed(new DnsHealthTask(dnsFallbackManager, 1), 120000L);
                            break;
                        }
                        break;
                    }
                    if ("paused_manual".equals(mode)) {
                        return;
                    }
                    if ("vpn".equals(mode)) {
                        // Nothing happens while the VPN is up or still establishing, so a second
                        // start isn't triggered in the middle of setup.
                        if (!MainVpnService.isActivated() && !MainVpnService.isEstablishing()) {
                            // checks real internet reachability, not just network availability
                            if (dnsFallbackManager.hasPrivateDnsConfig() && DnsFallbackManager.hasInternetConnection()) {
                                AppLogger.info("DnsFallbackManager", "VPN mode — VPN not active but internet available, reconnecting");
                                dnsFallbackManager.startVpnFallback();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    
                    // In any other mode, usually private_dns, a running VPN ends this round before
                    // the self-heal and probe steps.
                    if (MainVpnService.isActivated()) {
                        return;
                    }

                    // Read the Private DNS state from system settings and self-heal if it was disabled.
                    String privateDnsMode = MyAccessibilityService.readPrivateDnsMode(dnsFallbackManager.context);
                    // A null reading skips self-heal and goes straight to the probe step.
                    if (privateDnsMode != null) {
                        // Any value other than "hostname" counts as Private DNS being off here.
                        if (!"hostname".equals(privateDnsMode)) {
                            // Skipped when no hostname is configured, or while the accessibility
                            // service reports an operation already armed.
                            if (dnsFallbackManager.hasPrivateDnsConfig() && !MyAccessibilityService.isAnyOpArmed()) {
                                long now = SystemClock.elapsedRealtime();
                                // Before nextHealAllowedAt, the run returns without healing or
                                // probing.
                                if (now < DnsFallbackManager.nextHealAllowedAt) {
                                    return;
                                }
                                // Trace: attempts 0, 1 and 2 get delays of 60 s, 120 s and 300 s;
                                // attempt 3 gets -1, so no heal runs. With the 60 s check period,
                                // heals land at about t, t+60 s and t+180 s. The check at about
                                // t+480 s finds the budget spent, and heals stop until a
                                // "hostname" reading resets healAttempts.
                                long delay = DnsFallbackManager.healAttempts < DnsFallbackManager.selfHealDelaysMillis.length ? DnsFallbackManager.selfHealDelaysMillis[DnsFallbackManager.healAttempts] : -1L;
                                if (delay >= 0L) {
                                    DnsFallbackManager.healAttempts++;
                                    DnsFallbackManager.nextHealAllowedAt = now + delay;
                                    // locked means lku is on and the accessibility service reports
                                    // no exemption. RestoreTask then only shows guidance and
                                    // doesn't re-enable Private DNS.
                                    boolean locked = dnsFallbackManager.prefs.getBoolean("lku", false) && !MyAccessibilityService.isEnforcementExempt();
                                    AppLogger.warn("DnsFallbackManager", "Private DNS is off while mode is private_dns, self-heal attempt " + DnsFallbackManager.healAttempts + " locked=" + locked);
                                    dnsFallbackManager.mainHandler.post(new RestoreTask(dnsFallbackManager, locked));
                                }
                            }
                            // Returns whether or not a heal ran, so probes never run while Private
                            // DNS reads as off.
                            return;
                        }
                        // hostname-mode OK — clear retry budget so we start fresh if mode flips later
                        DnsFallbackManager.healAttempts = 0;
                    }

                    // Probes run only while Private DNS is marked active, and at most once per 300
                    // 000 ms (five minutes) of wall time.
                    if (DnsGuidanceUtils.privateDnsActive) {
                        if (System.currentTimeMillis() - DnsFallbackManager.lastProbeMillis < 300000L) {
                            AppLogger.debug("DnsFallbackManager", "Skipping probe — within cooldown");
                            break;
                        }
                        // The timestamp is taken before probing, so a slow or failing probe still
                        // starts the cooldown.
                        DnsFallbackManager.lastProbeMillis = System.currentTimeMillis();
                        // Any result other than 1 counts as a failure. The filter's own host is
                        // probed twice, 5 s apart, before any other check.
                        int result1 = CommonUtils.probeDotServer("family-filter-dns.sentrynet.example");
                        if (result1 != 1) {
                            try {
                                // Blocks the health-check thread; because of the fixed delay, this
                                // pushes the next run back instead of overlapping it. An interrupt
                                // from shutdownNow ends the sleep early, and the second probe
                                // still runs.
                                Thread.sleep(5000L);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            int result2 = CommonUtils.probeDotServer("family-filter-dns.sentrynet.example");
                            if (result2 != 1) {
                                // A failed basic reachability test means the network itself is
                                // down, not just port 853, so no alert is posted.
                                if (!DnsFallbackManager.hasInternetConnection()) {
                                    AppLogger.info("DnsFallbackManager", "DoT failed but no basic internet — connectivity loss, not a port block. Waiting.");
                                    break;
                                }
                                // A second, unrelated DoT host separates a network-wide block from
                                // a failure of the filter's own server.
                                int result3 = CommonUtils.probeDotServer("cloudflare-dns.com");
                                // result2 has already failed at this point, so result3 alone picks
                                // the branch: both failing means a block, and result3 == 1 points
                                // to the filter's own server.
                                if (result2 != 1 && result3 != 1) {
                                    AppLogger.info("DnsFallbackManager", "Port 853 blocked network-wide (CB=" + MessageFormatter.describe(result2) + ", CF=" + MessageFormatter.describe(result3) + ") — notifying user");
                                    // Only a blocked round that finds the flag clear posts the
                                    // alert. The flag then stays true unless the permission check
                                    // below clears it, so later blocked rounds only log.
                                    if (!DnsFallbackManager.portBlockedNotified) {
                                        DnsFallbackManager.portBlockedNotified = true;
                                        NotificationManager mgr = (NotificationManager) dnsFallbackManager.context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        if (mgr != null) {
                                            NotificationChannel channel = new NotificationChannel(DnsFallbackManager.HEALTH_CHANNEL, "Sentrynet Health Alerts", NotificationManager.IMPORTANCE_HIGH);
                                            channel.setDescription("Alerts when DNS filtering needs attention");
                                            mgr.createNotificationChannel(channel);
                                            // From API 33, POST_NOTIFICATIONS is a runtime
                                            // permission.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && dnsFallbackManager.context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                                AppLogger.warn("DnsFallbackManager", "POST_NOTIFICATIONS not granted — skipping notification");
                                                // Cleared so a later blocked round tries again once
                                                // the permission is granted.
                                                DnsFallbackManager.portBlockedNotified = false;
                                                break;
                                            } else {
                                                Intent tapIntent = new Intent(dnsFallbackManager.context, PortBlockedActivity.class);
                                                // CLEAR_TOP brings an existing PortBlockedActivity
                                                // forward and drops the activities above it, instead
                                                // of stacking another copy.
                                                tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                PendingIntent tapAction = PendingIntent.getActivity(dnsFallbackManager.context, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(dnsFallbackManager.context, DnsFallbackManager.HEALTH_CHANNEL);
                                                builder.setSmallIcon(2131623936);
                                                builder.setContentTitle("Filtering Alert");
                                                builder.setContentText("Port 853 is blocked on this network. Tap to review your options.");
                                                builder.setOngoing(true);
                                                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                builder.setContentIntent(tapAction);
                                                builder.setAutoCancel(false);
                                                // This alert uses its own ID, separate from the
                                                // VPN-consent alert's, so neither replaces the
                                                // other.
                                                mgr.notify(1001, builder.build());
                                                AppLogger.info("DnsFallbackManager", "Port-blocked notification posted");
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                } else if (result2 != 1 && result3 == 1) {
                                    // The filter's host is down but another DoT host answers, so
                                    // this is only logged and the mode stays the same.
                                    AppLogger.warn("DnsFallbackManager", "CB DoT failed (" + MessageFormatter.describe(result2) + ") but Cloudflare OK — CB-specific issue, staying on Private DNS");
                                    // internet works, CB just unreachable
                                    // staying on Private DNS is fine
                                }
                            }
                        }
                    }
                }
                break;
            }
            default: {
                DnsFallbackManager dnsFallbackManager = this.manager;
                // Cleared first, whatever the mode, so the periodic check can queue another
                // re-enable later.
                dnsFallbackManager.reconnectPending = false;
                // Checked again because the mode may have changed during the 120 s wait, for
                // example to paused_manual, and then nothing is re-enabled.
                if ("paused_temp".equals(dnsFallbackManager.getFilteringMode())) {
                    dnsFallbackManager.reenablePrivateDns();
                    break;
                }
                break;
            }
        }
    }
}
