package com.fennetix.androidapp.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.solvinix.DnsFallbackManager;
import stubs.ShadowVpnServiceBuilder;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class MainVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainVpnService service;

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Before
    public void setUp() {
        // A null prepare result means consent was given; otherwise the shadow's establish returns
        // null and no tunnel comes up.
        ShadowVpnService.setPrepareResult(null);
        // device and modeSwitchGraceEndMillis are static and outlive a single test, so both are
        // cleared before the service is set up.
        ShadowVpnServiceBuilder.device = null;
        DnsFallbackManager.modeSwitchGraceEndMillis = 0;
        service = Robolectric.setupService(MainVpnService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void queriesToTheAliasesAreAnsweredOverDoh() throws Exception {
        start();
        // A query to an address that is no alias, dropped, then a query right behind it: one packet per read.
        ShadowVpnServiceBuilder.send(ByteBuffer.allocate(40).putInt(0x45000028).putInt(0).putInt(0x40110000)
                .putInt(0x0a000002).putInt(0x0a000009).putInt(40000 << 16 | 53).putInt(20 << 16).array());
        // The default path is the family filter.
        byte[] answer = ask("10.0.0.2", "10.0.0.1", "dnsfilter.example", 1);
        // Byte 31 is the DNS header's second flags byte (20 IPv4 + 8 UDP + 3). Its low four bits
        // are the RCODE: 0 is NOERROR and, below, 3 is NXDOMAIN.
        assertEquals(0, answer[31] & 0x0f);
        // The reply ends with the single A record's RDATA, so its last four bytes are the address.
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 10}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));
        assertEquals(3, ask("10.0.0.3", "10.0.0.1", "malware.example", 1)[31] & 0x0f);
        // IPv6: an alias the service gives an IPv6 endpoint
        service.dnsServers.put(InetAddress.getByName("2001:db8::9").getHostAddress(), MainVpnService.primaryServer);
        // Type 28 asks for AAAA; the last 16 bytes of the reply are the record's IPv6 address.
        answer = ask("2001:db8::9", "2001:db8::1", "dnsfilter.example", 28);
        assertArrayEquals(InetAddress.getByName("2001:db8::10").getAddress(), Arrays.copyOfRange(answer, answer.length - 16, answer.length));
    }

    @Test
    public void withoutConsentItAsksForPermission() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent());
        // Null intent and start id 1, the same call start() makes.
        service.onStartCommand(null, 0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until notification id 1 carries the permission title, since it may appear after
        // onStartCommand returns.
        await(() -> "FenneTix — Permission Needed".equals(shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        assertTrue(statuses().contains("needs_permission"));
        assertFalse(MainVpnService.isRunning);
    }

    @Test
    public void watchdogRebuildsADeadProvider() throws Exception {
        start();
        // Closing the host end breaks the tunnel the service reads from and writes to.
        SocketChannel old = ShadowVpnServiceBuilder.device;
        old.close();
        // Each round gives the service's threads 50 ms of real time and moves the main looper's
        // clock 45 s, so timed checks come due. It stops once establish has made a new device, or
        // after 100 rounds.
        for (int i = 0; i < 100 && ShadowVpnServiceBuilder.device == old; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        }
        await(MainVpnService::isActivated);
        // A query through the new tunnel shows the rebuilt path answers again.
        assertEquals(0, ask("10.0.0.2", "10.0.0.1", "fennetix.org", 1)[31] & 0x0f);
    }

    @Test
    public void revokeAndKillStopTheTunnelCleanly() throws Exception {
        start();
        // onRevoke is checked first. The service is then started again so kill can be tested from
        // a running state.
        service.onRevoke();
        assertStopped();
        start();
        // kill runs off the main thread. idle then runs whatever it posted to the main looper
        // before the stop is checked.
        Thread killer = new Thread(service::kill);
        killer.start();
        killer.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
    }

    @Test
    public void networkChangesRebuildOncePerDebounceWindow() throws Exception {
        start();
        SocketChannel first = ShadowVpnServiceBuilder.device;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Three networks appear at the same virtual time. After 2.9 s the tunnel is still the
        // first one, 0.2 s later it has been replaced, and 10 s more still shows one "DNS service
        // recreated" log, so the burst led to a single rebuild.
        for (int id = 100; id < 103; id++) callback.onAvailable(ShadowNetwork.newInstance(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertSame(first, ShadowVpnServiceBuilder.device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> ShadowVpnServiceBuilder.device != first && MainVpnService.isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.contains("DNS service recreated")).count());

        // A captive portal on Wi-Fi: the DoH probe decides between the informed and paused states.
        MainVpnService.dohProbeAddress = StandIns.address;
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        // Network 102 is the last one made available above, now on Wi-Fi behind a captive portal.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(102), caps);
        await(() -> statuses().contains("captive_portal_informed"));
        assertTrue(DnsFallbackManager.captivePortalActive && DnsFallbackManager.captiveInformed);
        assertEquals("WiFi", service.lastTransport);
        // Dropping the capability clears captivePortalActive within the callback itself, so it is
        // asserted without waiting.
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(102), caps);
        assertFalse(DnsFallbackManager.captivePortalActive);
    }

    /**
     * Returns once the service reports activated and establish has handed out a tunnel, or fails
     * after await's 20 s.
     */
    private void start() throws Exception {
        service.onStartCommand(null, 0, 1);
        await(() -> MainVpnService.isActivated() && ShadowVpnServiceBuilder.device != null);
    }

    private void assertStopped() throws Exception {
        // receive gives null only when the service closed its end. A tunnel still open but silent
        // throws after 10 s instead.
        assertNull(ShadowVpnServiceBuilder.receive());
        assertFalse(MainVpnService.isRunning || MainVpnService.isActivated());
        // A clean stop is recorded as vpn_clean_shutdown in the "prefs" shared preferences.
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("vpn_clean_shutdown", false));
        List<String> statuses = statuses();
        // Only the last status is checked, since earlier ones come from starting the service.
        assertEquals("off", statuses.get(statuses.size() - 1));
    }

    /**
     * Status extras of every ACTION_VPN_STATUS broadcast the application has sent so far, oldest
     * first.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (MainVpnService.ACTION_VPN_STATUS.equals(i.getAction())) statuses.add(i.getStringExtra("status"));
        }
        return statuses;
    }

    /**
     * Polls every 50 ms for up to 400 rounds, 20 s of real time, then asserts once more so a
     * timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends a query (type 1 A, 28 AAAA) from asker port 40000 to alias port 53 through the tunnel
     * and returns the answer packet, after checking its addresses, ports and checksums.
     */
    private static byte[] ask(String alias, String asker, String name, int type) throws Exception {
        byte[] from = InetAddress.getByName(asker).getAddress(), to = InetAddress.getByName(alias).getAddress();
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        // DNS header: id 0x1234, flags 0x0100 (recursion desired), one question, no other records.
        dns.write(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as a length byte, then its bytes: dnsfilter.example becomes 9
        // "dnsfilter" 7 "example".
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.write(label.getBytes());
        }
        // Root label 0, then the type as two bytes with only the low one set, so type must be
        // under 256, then class 1 (IN).
        dns.write(new byte[]{0, 0, (byte) type, 0, 1});
        // For dnsfilter.example the DNS message is 12 + 10 + 8 + 1 + 4 = 35 bytes, so udpLen is 43
        // and the IPv4 packet is 63 bytes.
        int ipLen = from.length == 4 ? 20 : 40, udpLen = 8 + dns.size();
        ByteBuffer q = ByteBuffer.allocate(ipLen + udpLen);
        // IPv4: version 4 with a five-word header, the total length, zero id and flags, TTL 64,
        // protocol 17 and a zero checksum. IPv6: version 6, the payload length, next header 17 and
        // hop limit 64.
        if (ipLen == 20) q.putInt(0x45000000 | (ipLen + udpLen)).putInt(0).putInt(0x40110000);
        else q.putInt(0x60000000).putShort((short) udpLen).putShort((short) 0x1140);
        // Ports 40000 to 53, then the UDP length with a zero checksum.
        q.put(from).put(to).putInt(40000 << 16 | 53).putInt(udpLen << 16).put(dns.toByteArray());
        ShadowVpnServiceBuilder.send(q.array());

        byte[] a = ShadowVpnServiceBuilder.receive();
        // Addresses start at byte 12 in IPv4 and at byte 8 in IPv6. The reply goes from the alias
        // to the asker, the reverse of the query.
        int addrAt = ipLen == 20 ? 12 : 8, addrLen = from.length;
        assertArrayEquals(to, Arrays.copyOfRange(a, addrAt, addrAt + addrLen));
        assertArrayEquals(from, Arrays.copyOfRange(a, addrAt + addrLen, ipLen));
        // The ports are reversed as well: from 53 to 40000.
        assertEquals(53 << 16 | 40000, ByteBuffer.wrap(a, ipLen, 4).getInt());
        // Summing the whole IPv4 header, checksum included, gives 0xffff when the checksum is
        // right.
        if (ipLen == 20) assertEquals(0xffff, sum(a, 0, 20, 0));
        // The inner sum is the UDP pseudo-header: both addresses, protocol 17 and the UDP length,
        // passed in as the start value. Adding the UDP header and payload to it must give 0xffff.
        assertEquals(0xffff, sum(a, ipLen, a.length, sum(a, addrAt, ipLen, 17 + a.length - ipLen)));
        return a;
    }

    /**
     * One's-complement sum of big-endian 16-bit words: an odd last byte is padded with zero, and
     * carries are folded back in. For example, 0xffff + 0x0003 is 0x10002, which folds to 0x0003.
     */
    private static int sum(byte[] b, int from, int to, int s) {
        for (int i = from; i < to; i += 2) s += (b[i] & 0xff) << 8 | (i + 1 < to ? b[i + 1] & 0xff : 0);
        while (s > 0xffff) s = (s & 0xffff) + (s >> 16);
        return s;
    }
}
