/*
 * Robolectric tests for the manager's mode switching, VPN fallback and periodic health check.
 * setUp builds a manager over fresh preferences with a cached hostname and points the reachability
 * test at StandIns' local address. It also resets every static flag and timestamp the manager and
 * the accessibility service keep between tests. Health checks are run by hand through tick, and
 * notification ids 1001 and 1002 are read from the shadow notification manager.
 */
package app.solvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DnsFallbackManagerTest {
    private Application app;
    private DnsFallbackManager manager;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Clearing the cache keeps a preferences object from an earlier test from being reused.
        SecurePrefs.prefsCache = null;
        // A null prepare result means VPN consent is already granted, so the VPN can start without
        // a prompt.
        ShadowVpnService.setPrepareResult(null);
        manager = new DnsFallbackManager(app);
        manager.enabled = true;
        prefs = manager.prefs;
        // The cached hostname is what later heals and reconnects write into dotValue.
        prefs.edit().putInt("isFirstTime", 1).putString("dot_hostname_cache", "family.example").commit();
        // The reachability test dials the stand-ins' plain DNS port on this machine.
        StandIns.start();
        StandIns.refusedSni.clear();
        DnsFallbackManager.reachabilityHost = StandIns.address;
        // These fields are static and would carry over between tests, so each one is reset.
        DnsFallbackManager.portBlockedNotified = false;
        DnsFallbackManager.vpnPermissionNotified = false;
        DnsFallbackManager.healAttempts = 0;
        DnsFallbackManager.nextHealAllowedAt = 0L;
        DnsFallbackManager.lastProbeMillis = 0L;
        DnsGuidanceUtils.privateDnsActive = false;
        MyAccessibilityService.setDNS.set(false);
        MyAccessibilityService.switchOff.set(false);
        MyAccessibilityService.deactivateMode = false;
        MyAccessibilityService.dotValue.set("");
    }

    @After
    public void tearDown() {
        StandIns.stop();
        // Stops any scheduled health check so its threads do not outlive the test.
        if (manager.executor != null) manager.executor.shutdownNow();
    }

    private static void unreachable() {
        // Nothing listens on port 53 there.
        DnsFallbackManager.reachabilityHost = "127.0.0.254";
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private void tick() {
        // Runs one health-check pass on the test thread instead of waiting for the schedule.
        new DnsHealthTask(manager, 0).run();
    }

    @Test
    public void modeIsRequestedThenCommittedOnlyWhenMatchingOrRolledBack() {
        // Requesting only records a pending mode; the active mode stays private_dns until a
        // commit.
        manager.requestModeSwitch("vpn");
        assertEquals("private_dns", manager.getFilteringMode());
        // A commit naming a different mode fails and keeps the pending value; after rollback a
        // null commit fails because nothing is pending.
        assertFalse(manager.commitPendingMode("private_dns", false));
        assertEquals("vpn", prefs.getString("pending_filtering_mode", null));
        manager.rollbackPendingMode();
        assertNull(prefs.getString("pending_filtering_mode", null));
        assertFalse(manager.commitPendingMode(null, false));
        assertEquals("private_dns", manager.getFilteringMode());

        manager.requestModeSwitch("vpn");
        assertTrue(manager.commitPendingMode("vpn", false));
        assertEquals("vpn", manager.getFilteringMode());
        assertNull(prefs.getString("pending_filtering_mode", null));
        // Committing vpn schedules no health check.
        assertNull(manager.healthCheckFuture);

        // Committing private_dns stops the VPN and schedules the health check.
        manager.requestModeSwitch("private_dns");
        assertTrue(manager.commitPendingMode(null, false));
        assertEquals("private_dns", manager.getFilteringMode());
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(manager.healthCheckFuture);
        assertFalse(manager.healthCheckFuture.isCancelled());
    }

    @Test
    public void vpnPermissionNotificationIsPostedOnceAndCancelledWhenConsentReturns() {
        // A non-null prepare intent means consent is missing: the manager posts ongoing
        // notification 1002 on HEALTH_CHANNEL instead of starting the service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
        manager.startVpnFallback();
        Notification posted = shadowOf(notifications()).getNotification(1002);
        assertNotNull(posted);
        assertEquals(DnsFallbackManager.HEALTH_CHANNEL, posted.getChannelId());
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        manager.startVpnFallback();
        // A second call reposts nothing and still starts no service.
        assertSame(posted, shadowOf(notifications()).getNotification(1002));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // Once consent is back, the notice is cancelled and MainVpnService starts.
        manager.startVpnFallback();
        assertNull(shadowOf(notifications()).getNotification(1002));
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pausedTempReenablesPrivateDnsTwoMinutesAfterReachability() {
        prefs.edit().putString("filtering_mode", "paused_temp").commit();
        tick();
        assertTrue(manager.reconnectPending);
        // At 119 s nothing is pending yet; one more second reaches the 120 s delay, which requests
        // private_dns with the cached hostname and arms setDNS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(prefs.getString("pending_filtering_mode", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(manager.reconnectPending);
        assertEquals("private_dns", prefs.getString("pending_filtering_mode", null));
        assertEquals("family.example", MyAccessibilityService.dotValue.get());
        assertTrue(MyAccessibilityService.setDNS.get());

        // Without reachability nothing is queued.
        unreachable();
        tick();
        assertFalse(manager.reconnectPending);
    }

    @Test
    public void vpnModeReconnectsOnlyWithReachability() {
        prefs.edit().putString("filtering_mode", "vpn").commit();
        // In vpn mode each tick restarts MainVpnService, but only while the reachability host
        // answers.
        tick();
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        unreachable();
        tick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selfHealIsSpacedAndResetInHostnameMode() {
        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "off");
        tick();
        assertEquals(1, DnsFallbackManager.healAttempts);
        // The first heal runs at once; its restore work is posted to the main looper, so idle runs
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // The restore task re-enables Private DNS with the cached hostname.
        assertEquals("private_dns", prefs.getString("pending_filtering_mode", null));
        assertEquals("family.example", MyAccessibilityService.dotValue.get());
        MyAccessibilityService.setDNS.set(false);

        // Attempts 2 and 3 wait 60 s and 120 s; after the third no heal runs.
        int[][] steps = {{59, 1}, {1, 2}, {119, 2}, {1, 3}, {300, 3}};
        for (int[] step : steps) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(step[0]));
            tick();
            assertEquals(step[1], DnsFallbackManager.healAttempts);
        }

        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "hostname");
        tick();
        // A hostname-mode reading resets the counter to zero.
        assertEquals(0, DnsFallbackManager.healAttempts);
    }

    @Test
    public void portBlockedNotificationWhenBothDotHostsFailWithReachability() {
        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "hostname");
        DnsGuidanceUtils.privateDnsActive = true;
        // TLS is refused for both DoT hostnames while plain DNS still answers, which counts as the
        // port being blocked, so notification 1001 is posted and the flag set.
        StandIns.refusedSni.add("family-filter-dns.sentrynet.example");
        StandIns.refusedSni.add("cloudflare-dns.com");
        tick();
        Notification posted = shadowOf(notifications()).getNotification(1001);
        assertNotNull(posted);
        assertTrue(DnsFallbackManager.portBlockedNotified);
        // The probes wait five minutes between runs; the alert is posted once all the same.
        DnsFallbackManager.lastProbeMillis -= 300_000L;
        tick();
        // With the flag still set, the rerun probe leaves the same notification object in place,
        // so nothing is reposted.
        assertSame(posted, shadowOf(notifications()).getNotification(1001));
        DnsFallbackManager.portBlockedNotified = false;
        notifications().cancel(1001);
        // After the flag is cleared, a tick within five minutes of the last probe posts nothing,
        // because no probe runs.
        tick();
        assertNull(shadowOf(notifications()).getNotification(1001));
        DnsFallbackManager.lastProbeMillis -= 300_000L;
        tick();
        // Once the wait is rewound again, the probe runs and the alert returns.
        assertNotNull(shadowOf(notifications()).getNotification(1001));
    }

    @Test
    public void noNotificationWhenTheSecondDotHostAnswers() {
        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "hostname");
        DnsGuidanceUtils.privateDnsActive = true;
        StandIns.refusedSni.add("family-filter-dns.sentrynet.example");
        // Refusing only the first hostname lets the second answer, so no alert is posted or
        // flagged.
        tick();
        assertNull(shadowOf(notifications()).getNotification(1001));
        assertFalse(DnsFallbackManager.portBlockedNotified);
    }
}
