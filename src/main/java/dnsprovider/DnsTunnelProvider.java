package dnsprovider;

import android.os.ParcelFileDescriptor;

import com.fennetix.androidapp.vpn.MainVpnService;

import app.solvinix.AppLogger;
import dns.DnsCache;
import dns.Endpoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reads IP packets from the tunnel, sends each UDP port-53 query addressed to an alias in
 * service.dnsServers to that endpoint as an RFC 8484 POST, and writes the answer back as a UDP
 * packet from the alias to the asker. Packets it cannot parse are dropped.
 */
public final class DnsTunnelProvider extends DnsProvider implements Callback, Dns {
    private static final MediaType DNS_MESSAGE = MediaType.get("application/dns-message");

    public final ParcelFileDescriptor tunnel;
    public final MainVpnService service;
    // Resolves the DoH host through lookup(), so from DnsCache.cache where the service cached it
    public final OkHttpClient client = new OkHttpClient.Builder().dns(this).build();
    private FileOutputStream out;
    private volatile Thread loopThread;

    public DnsTunnelProvider(ParcelFileDescriptor tunnel, MainVpnService service) {
        this.tunnel = tunnel;
        this.service = service;
    }

    @Override
    public final void start() {
        loopThread = Thread.currentThread();
        try {
            // A channel read ends with an exception when the thread is interrupted.
            FileChannel in = new FileInputStream(tunnel.getFileDescriptor()).getChannel();
            out = new FileOutputStream(tunnel.getFileDescriptor());
            ByteBuffer buf = ByteBuffer.allocate(32767);
            while (running) {
                buf.clear();
                int n = in.read(buf);
                if (n < 0) break;
                forward(Arrays.copyOf(buf.array(), n));
            }
        } catch (IOException e) {
            AppLogger.info("DnsTunnelProvider", "Tunnel loop ended: " + e);
        } finally {
            running = false;
        }
    }

    @Override
    public final void stop() {
        running = false;
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        Thread t = loopThread;
        if (t != null) t.interrupt();
    }

    // Sends one query packet to its endpoint; the answer is written in onResponse().
    private void forward(byte[] p) {
        int ipLen, addrLen, srcAt;
        if (p.length >= 20 && (p[0] & 0xf0) == 0x40) {
            ipLen = (p[0] & 0x0f) * 4;
            // Only unfragmented UDP
            if (p[9] != 17 || (u16(p, 6) & 0x3fff) != 0 || ipLen < 20 || u16(p, 2) > p.length) return;
            addrLen = 4;
            srcAt = 12;
        } else if (p.length >= 40 && (p[0] & 0xf0) == 0x60) {
            ipLen = 40;
            if (p[6] != 17 || 40 + u16(p, 4) > p.length) return;
            addrLen = 16;
            srcAt = 8;
        } else {
            return;
        }
        if (p.length < ipLen + 8 || u16(p, ipLen + 2) != 53) return;
        int udpLen = u16(p, ipLen + 4);
        if (udpLen < 8 + 12 || ipLen + udpLen > p.length) return;
        HashMap<String, Endpoint> servers = service.dnsServers;
        Endpoint endpoint;
        try {
            endpoint = servers == null ? null
                    : servers.get(InetAddress.getByAddress(Arrays.copyOfRange(p, srcAt + addrLen, srcAt + 2 * addrLen)).getHostAddress());
        } catch (IOException e) {
            return;
        }
        if (endpoint == null) return;
        Request request = new Request.Builder().url("https://" + endpoint.address)
                .header("Accept", "application/dns-message")
                .post(RequestBody.create(Arrays.copyOfRange(p, ipLen + 8, ipLen + udpLen), DNS_MESSAGE))
                .tag(byte[].class, Arrays.copyOf(p, ipLen + 8))
                .build();
        client.newCall(request).enqueue(this);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        byte[] answer;
        try {
            if (!response.isSuccessful()) {
                AppLogger.warn("DnsTunnelProvider", "DoH answered HTTP " + response.code());
                return;
            }
            answer = response.body().bytes();
        } finally {
            response.close();
        }
        byte[] q = call.request().tag(byte[].class);
        boolean v4 = (q[0] & 0xf0) == 0x40;
        int ipLen = v4 ? (q[0] & 0x0f) * 4 : 40, addrLen = v4 ? 4 : 16, srcAt = v4 ? 12 : 8;
        int headLen = v4 ? 20 : 40, udpLen = 8 + answer.length;
        byte[] r = new byte[headLen + udpLen];
        // From the alias to the asker: addresses and ports swapped
        System.arraycopy(q, srcAt + addrLen, r, srcAt, addrLen);
        System.arraycopy(q, srcAt, r, srcAt + addrLen, addrLen);
        if (v4) {
            r[0] = 0x45;
            put16(r, 2, r.length);
            r[8] = 64;
            r[9] = 17;
            put16(r, 10, ~checksum(0, r, 0, 20));
        } else {
            r[0] = 0x60;
            put16(r, 4, udpLen);
            r[6] = 17;
            r[7] = 64;
        }
        put16(r, headLen, u16(q, ipLen + 2));
        put16(r, headLen + 2, u16(q, ipLen));
        put16(r, headLen + 4, udpLen);
        System.arraycopy(answer, 0, r, headLen + 8, answer.length);
        // Pseudo-header: both addresses, protocol and UDP length
        int sum = checksum(checksum(17 + udpLen, r, srcAt, 2 * addrLen), r, headLen, udpLen);
        put16(r, headLen + 6, sum == 0xffff ? 0xffff : ~sum);
        synchronized (this) {
            if (running) out.write(r);
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        AppLogger.warn("DnsTunnelProvider", "DoH query failed: " + e.getMessage());
    }

    @Override
    public final List<InetAddress> lookup(String host) throws java.net.UnknownHostException {
        List<InetAddress> cached = (List<InetAddress>) DnsCache.cache.get(host);
        return cached != null ? cached : Dns.SYSTEM.lookup(host);
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    // One's-complement sum of 16-bit words, folded
    private static int checksum(int sum, byte[] b, int from, int len) {
        for (int i = 0; i < len; i += 2) {
            sum += ((b[from + i] & 0xff) << 8) | (i + 1 < len ? b[from + i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return sum;
    }
}
