// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (see the class comment).
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in for the host's TUN device: a Robolectric shadow of android.net.VpnService.Builder
 * (use with {@code @Config(shadows = ShadowVpnServiceBuilder.class)}).
 * <p>
 * establish() hands the service one end of a connected loopback TCP pair as the tunnel
 * descriptor; the other end, {@link #device}, is the host side of the TUN device: {@link #send}
 * writes an IP packet into the tunnel and returns once the service has read it (at most 10 s), so
 * each of the service's reads gets one packet, as from a TUN device; {@link #receive} reads the
 * next packet the service wrote.
 * Without VPN consent (VpnService.prepare gives an intent; Robolectric's default, cleared by
 * ShadowVpnService.setPrepareResult(null)) establish() returns null, as the real builder does.
 * <p>
 * The builder's other members that need the device's system services are done here as the real
 * ones check them: addDisallowedApplication throws NameNotFoundException for a package that is
 * not installed; the String forms of addAddress and addRoute take numeric addresses.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Host side of the newest tunnel, null before the first establish(). */
    public static volatile SocketChannel device;
    /** The service's side of the newest tunnel. */
    private static volatile SocketChannel inner;

    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    /**
     * Uses InetAddress.getByName, which also resolves host names and throws UnknownHostException
     * for a bad address. Android's String form takes only numeric addresses and throws
     * IllegalArgumentException.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    /**
     * Like addAddress here, this accepts host names and throws UnknownHostException, where
     * Android's String form takes only numeric addresses and throws IllegalArgumentException.
     */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        SocketChannel inner;
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            device = SocketChannel.open(server.getLocalAddress());
            ShadowVpnServiceBuilder.inner = inner = server.accept();
            device.setOption(StandardSocketOptions.TCP_NODELAY, true).configureBlocking(false);
        }
        FileDescriptor fd = descriptorOf(inner);
        // The descriptor the service reads and writes; closing it closes the tunnel.
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                inner.close();
            }
        };
    }

    /**
     * Writes one IP packet into the tunnel, as an app on the device would send it, and waits (at
     * most 10 s) until the service has read it (nothing left unread on its side, FIONREAD).
     */
    public static void send(byte[] packet) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(packet);
        while (buf.hasRemaining()) device.write(buf);
        long end = System.currentTimeMillis() + 10_000;
        while (inner.socket().getInputStream().available() > 0 && System.currentTimeMillis() < end) LockSupport.parkNanos(1_000_000);
    }

    /**
     * Reads the next IP packet the service wrote (framed by the IPv4 total length or the IPv6
     * payload length); null when the service closed the tunnel. Waits at most 10 s.
     */
    public static byte[] receive() throws IOException, InterruptedException {
        ByteBuffer head = ByteBuffer.allocate(6);
        if (!readFully(head)) return null;
        byte[] h = head.array();
        int length = (h[0] & 0xf0) == 0x40 ? ((h[2] & 0xff) << 8 | (h[3] & 0xff)) : 40 + ((h[4] & 0xff) << 8 | (h[5] & 0xff));
        ByteBuffer packet = ByteBuffer.allocate(length).put(h);
        return readFully(packet) ? packet.array() : null;
    }

    private static boolean readFully(ByteBuffer buf) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (buf.hasRemaining()) {
            int n = device.read(buf);
            if (n < 0) return false;
            if (n == 0 && System.currentTimeMillis() > end) throw new IOException("No packet from the tunnel in 10 s");
            if (n == 0) Thread.sleep(10);
        }
        return true;
    }

    /**
     * The JDK keeps a socket's descriptor private; it is read through sun.misc.Unsafe (module
     * jdk.unsupported), which needs no --add-opens.
     */
    private static FileDescriptor descriptorOf(SocketChannel channel) throws ReflectiveOperationException {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class)
                .invoke(unsafe, channel.getClass().getDeclaredField("fd"));
        return (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                .invoke(unsafe, channel, offset);
    }
}
