// Stand-ins for the app's servers (HTTPS API, update host, DoH, DoT, plain DNS); see the class comment.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.StandardConstants;

/**
 * Stand-ins for the servers the app talks to, all on one loopback address (127.0.0.1 unless
 * another JVM holds its ports; then the next free 127.0.0.x, see {@link #address}):
 * <ul>
 * <li>HTTPS on :443, by Host header:
 *   api.filterservice.example, the account API: GET /apis/devices/dot-hostname (paid-account
 *   activation) always refuses with "error", like a licence server; POST /apis/devices/debug-verify
 *   answers {"status":"success"} when the form field debug_key equals {@link #adminKey}, else
 *   {"status":"fail"}.
 *   shieldnet.example, the update and download host: /download/latest-versions.json computed from
 *   the APK in the folder given to {@link #release} ({"android":{"version","path","sha256","md5"}}),
 *   that APK under /download/, /download/ExampleCo-BlockPage-CA.crt, the stand-ins' own CA
 *   certificate, and /blocked, a plain HTML block page.
 *   doh.fennetix.org, the filter's DNS-over-HTTPS resolver: /doh/&lt;filter&gt;-filter/... (and
 *   /doh/custom-filter/&lt;id&gt;/) answers RFC 8484 POST bodies and GET ?dns= queries.</li>
 * <li>DNS-over-TLS on :853 (any SNI), the filter's Private DNS hosts, sentrynet and Cloudflare: the
 *   filter is taken from the SNI ("family-filter-dns..." is family, "custom..." custom, else none);
 *   a handshake naming a host in {@link #refusedSni} fails, as when a network blocks it.</li>
 * <li>Plain DNS on :53 (UDP, and TCP with a length prefix), the filter's plain resolver and the
 *   reachability check's port: family filter.</li>
 * </ul>
 * All resolvers answer from stubs/dns-zone.txt: A, AAAA and TXT records, NXDOMAIN for names the
 * zone lacks or the filter's block list holds (family, adult, security, custom), FORMERR for a
 * message they cannot parse.
 * <p>
 * The build (antrun, process-test-classes) runs {@link #main} once, which writes under target/stubs/
 * with keytool a self-signed CA certificate naming every host above ({@link #HOSTS}), its key store,
 * the trust store surefire's argLine names (javax.net.ssl.trustStore) and the hosts file it names
 * (jdk.net.hosts.file) mapping every host to the stand-ins' address.
 * <p>
 * Use: {@code StandIns.start()} (idempotent) before the code under test connects,
 * {@code StandIns.stop()} after (frees the ports). {@code StandIns.release(folder, "9.26")} sets the
 * update release; {@code StandIns.adminKey} is the key debug-verify accepts; point the code's fixed
 * addresses (8.8.8.8, 185.228.168.10, 203.0.113.10) at {@code StandIns.address}; a test that fills
 * {@code StandIns.refusedSni} clears it after. The start command (src/test/java/.../Start) starts and
 * stops them the same way.
 */
public final class StandIns {

    /** Every host the app names; the certificate and the hosts file list them all. */
    public static final String[] HOSTS = {"api.filterservice.example", "shieldnet.example", "doh.fennetix.org",
            "family-filter-dns.filterly.example", "adult-filter-dns.filterly.example", "family-filter-dns.fennetix.org",
            "family-filter-dns.sentrynet.example", "cloudflare-dns.com", "filterly.example"};
    static final String PASS = "changeit";

    /** The admin key debug-verify accepts: random for each JVM. */
    public static volatile String adminKey = new BigInteger(64, new SecureRandom()).toString(16);
    /** The loopback address the stand-ins listen on, once started. */
    public static volatile String address = "127.0.0.1";
    /** DoT handshakes naming one of these hosts fail. */
    public static final Set<String> refusedSni = ConcurrentHashMap.newKeySet();
    static volatile File releaseDir;
    static volatile String releaseVersion;

    static HttpsServer https;
    static SSLServerSocket dot;
    static ServerSocket tcp53;
    static DatagramSocket udp53;
    static ExecutorService pool;
    static final Set<Socket> open = ConcurrentHashMap.newKeySet();
    static final Map<String, List<String[]>> zone = new HashMap<>();
    static final Map<String, Set<String>> blocks = new HashMap<>();

    /** Writes the certificate, key store, trust store (when missing) and the hosts file. */
    public static void main(String[] args) throws Exception {
        keys();
        hosts("127.0.0.1");
    }

    /** The update release shieldnet.example serves: the APK in folder, as version. */
    public static void release(File folder, String version) {
        releaseDir = folder;
        releaseVersion = version;
    }

    public static synchronized void start() {
        if (pool != null) return;
        try {
            keys();
            loadZone();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(dir(), "keystore.p12"))) {
                ks.load(in, PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            });
            for (int i = 1; https == null; i++) {
                InetAddress ip = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) i});
                try {
                    udp53 = new DatagramSocket(new InetSocketAddress(ip, 53));
                    tcp53 = new ServerSocket(53, 50, ip);
                    dot = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(853, 50, ip);
                    https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
                } catch (BindException e) {
                    if (i == 30) throw e;
                    closeSockets();
                }
            }
            address = https.getAddress().getAddress().getHostAddress();
            hosts(address);
            SSLParameters params = dot.getSSLParameters();
            params.setSNIMatchers(List.of(new SNIMatcher(StandardConstants.SNI_HOST_NAME) {
                @Override
                public boolean matches(SNIServerName name) {
                    return !refusedSni.contains(new SNIHostName(name.getEncoded()).getAsciiName());
                }
            }));
            dot.setSSLParameters(params);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.createContext("/", StandIns::serveHttp);
            https.setExecutor(pool);
            https.start();
            ServerSocket dotServer = dot, plainServer = tcp53;
            pool.execute(() -> accept(dotServer));
            pool.execute(() -> accept(plainServer));
            DatagramSocket udp = udp53;
            pool.execute(() -> {
                byte[] buf = new byte[4096];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        udp.receive(packet);
                        // UDP replies go out whole however long, never truncated with the TC flag.
                        // A standard DNS server cuts UDP replies over 512 bytes for clients
                        // without EDNS.
                        byte[] reply = answer(Arrays.copyOf(buf, packet.getLength()), "family");
                        if (reply != null) udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            });
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("Stand-ins did not start", e);
        }
    }

    public static synchronized void stop() {
        if (https != null) https.stop(0);
        closeSockets();
        for (Socket s : open) close(s);
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    static void closeSockets() {
        close(udp53);
        close(tcp53);
        close(dot);
        udp53 = null;
        tcp53 = null;
        dot = null;
        https = null;
    }

    static void close(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
            // already closed
        }
    }

    static File dir() {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust == null) {
            trust = new File("target/stubs/truststore.p12").getAbsolutePath();
            System.setProperty("javax.net.ssl.trustStore", trust);
            System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        }
        return new File(trust).getParentFile();
    }

    static synchronized void keys() throws Exception {
        File dir = dir();
        File ks = new File(dir, "keystore.p12"), ca = new File(dir, "ca.crt"), trust = new File(dir, "truststore.p12");
        if (ks.exists() && ca.exists() && trust.exists()) return;
        dir.mkdirs();
        ks.delete();
        trust.delete();
        keytool("-genkeypair", "-keystore", ks.getPath(), "-storepass", PASS, "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=ExampleCo Stand-in CA",
                "-ext", "SAN=dns:" + String.join(",dns:", HOSTS), "-ext", "bc:c=ca:true");
        keytool("-exportcert", "-rfc", "-keystore", ks.getPath(), "-storepass", PASS, "-alias", "standin", "-file", ca.getPath());
        keytool("-importcert", "-noprompt", "-keystore", trust.getPath(), "-storepass", PASS, "-alias", "standin", "-file", ca.getPath());
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    static void hosts(String ip) throws IOException {
        File file = new File(System.getProperty("jdk.net.hosts.file", new File(dir(), "hosts").getPath()));
        StringBuilder text = new StringBuilder("127.0.0.1 localhost\n");
        File hostname = new File("/etc/hostname");
        if (hostname.exists()) text.append("127.0.0.1 ").append(Files.readString(hostname.toPath()).trim()).append('\n');
        for (String host : HOSTS) text.append(ip).append(' ').append(host).append('\n');
        File tmp = new File(file.getPath() + ".tmp");
        Files.writeString(tmp.toPath(), text);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void loadZone() throws IOException {
        zone.clear();
        blocks.clear();
        File file = new File(System.getProperty("basedir", "."), "stubs/dns-zone.txt");
        for (String line : Files.readAllLines(file.toPath())) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length < 3 || f[0].startsWith("#")) continue;
            if (f[0].equals("block")) blocks.computeIfAbsent(f[1], k -> new HashSet<>()).add(f[2].toLowerCase());
            else zone.computeIfAbsent(f[0].toLowerCase(), k -> new ArrayList<>()).add(new String[]{f[1], f[2]});
        }
    }

    /** "family-filter", "family-filter-dns", "custom..." to the block list's name; "" for none. */
    static String filterOf(String label) {
        if (label.startsWith("custom")) return "custom";
        int end = label.indexOf("-filter");
        return end > 0 ? label.substring(0, end) : "";
    }

    /** The reply to a DNS message on the filter's path, or null when it has no header to answer. */
    static byte[] answer(byte[] q, String filter) throws IOException {
        if (q.length < 12) return null;
        String name = null;
        int type = 0, end = 12;
        if ((q[2] & 0x80) == 0 && q[4] == 0 && q[5] == 1) {
            StringBuilder sb = new StringBuilder();
            int p = 12;
            while (p < q.length && q[p] > 0 && q[p] < 64 && p + 1 + q[p] < q.length) {
                if (sb.length() > 0) sb.append('.');
                sb.append(new String(q, p + 1, q[p], StandardCharsets.US_ASCII));
                p += 1 + q[p];
            }
            if (p + 5 <= q.length && q[p] == 0) {
                name = sb.toString().toLowerCase();
                type = ((q[p + 1] & 0xFF) << 8) | (q[p + 2] & 0xFF);
                end = p + 5;
            }
        }
        List<byte[]> records = new ArrayList<>();
        int rcode = 1;
        if (name != null) {
            rcode = blocked(name, blocks.get(filter)) || !zone.containsKey(name) ? 3 : 0;
            for (String[] r : rcode == 0 ? zone.get(name) : List.<String[]>of()) {
                int rtype = r[0].equals("A") ? 1 : r[0].equals("AAAA") ? 28 : 16;
                if (type != rtype && type != 255) continue;
                byte[] text = r[1].getBytes(StandardCharsets.US_ASCII);
                byte[] data = rtype == 16 ? txt(text) : InetAddress.getByName(r[1]).getAddress();
                ByteArrayOutputStream rr = new ByteArrayOutputStream();
                // Every record gets a TTL of 300 seconds, since the zone file has no TTL column.
                // Real resolvers pass on each record's own TTL.
                rr.write(new byte[]{(byte) 0xC0, 12, 0, (byte) rtype, 0, 1, 0, 0, 1, 44, 0, (byte) data.length});
                rr.write(data);
                records.add(rr.toByteArray());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{q[0], q[1], (byte) (0x80 | (q[2] & 0x79)), (byte) (0x80 | rcode),
                0, (byte) (name == null ? 0 : 1), 0, (byte) records.size(), 0, 0, 0, 0});
        if (name != null) out.write(q, 12, end - 12);
        for (byte[] r : records) out.write(r);
        return out.toByteArray();
    }

    static byte[] txt(byte[] text) {
        byte[] data = new byte[text.length + 1];
        data[0] = (byte) text.length;
        System.arraycopy(text, 0, data, 1, text.length);
        return data;
    }

    static boolean blocked(String name, Set<String> list) {
        for (String n = name; list != null && !n.isEmpty(); n = n.contains(".") ? n.substring(n.indexOf('.') + 1) : "") {
            if (list.contains(n)) return true;
        }
        return false;
    }

    static void accept(ServerSocket server) {
        try {
            while (true) {
                Socket s = server.accept();
                open.add(s);
                pool.execute(() -> serveStream(s));
            }
        } catch (Exception closed) {
            // stop() closed the server socket
        }
    }

    /** The SNI host a client named; Conscrypt's session has it as getRequestedServerName. */
    static String sni(javax.net.ssl.SSLSession session) throws Exception {
        try {
            for (SNIServerName n : ((ExtendedSSLSession) session).getRequestedServerNames()) {
                return new SNIHostName(n.getEncoded()).getAsciiName();
            }
            return null;
        } catch (UnsupportedOperationException e) {
            for (Class<?> k = session.getClass(); k != null; k = k.getSuperclass()) {
                for (java.lang.reflect.Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals("getRequestedServerName")) {
                        m.setAccessible(true);
                        return (String) m.invoke(session);
                    }
                }
            }
            return null;
        }
    }

    /** DNS over TCP or TLS: each message with a two-byte length, until the client hangs up. */
    static void serveStream(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(30000);
            String filter = "family";
            if (c instanceof SSLSocket) {
                ((SSLSocket) c).startHandshake();
                String sni = sni(((SSLSocket) c).getSession());
                // Conscrypt, Robolectric's provider, ignores the SNI matcher: refused hosts end here.
                if (sni != null && refusedSni.contains(sni)) return;
                filter = sni == null ? "" : filterOf(sni);
            }
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            while (true) {
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                byte[] reply = answer(q, filter);
                if (reply == null) return;
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            // the client hung up, or the handshake failed
        } finally {
            open.remove(s);
        }
    }

    static void serveHttp(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            boolean post = x.getRequestMethod().equals("POST");
            byte[] body = x.getRequestBody().readAllBytes();
            String type = "text/plain";
            byte[] out = null;
            int code = 200;
            File apk = apk();
            if (host.equals("api.filterservice.example") && path.equals("/apis/devices/dot-hostname")) {
                out = "error".getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("api.filterservice.example") && path.equals("/apis/devices/debug-verify") && post) {
                String key = form(new String(body, StandardCharsets.UTF_8)).get("debug_key");
                type = "application/json";
                out = ("{\"status\":\"" + (adminKey.equals(key) ? "success" : "fail") + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("shieldnet.example") && path.equals("/download/latest-versions.json") && apk != null) {
                byte[] data = Files.readAllBytes(apk.toPath());
                type = "application/json";
                out = ("{\"android\":{\"version\":\"" + releaseVersion + "\",\"path\":\"https://shieldnet.example/download/"
                        + apk.getName() + "\",\"sha256\":\"" + hex("SHA-256", data) + "\",\"md5\":\"" + hex("MD5", data)
                        + "\"}}").getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("shieldnet.example") && apk != null && path.equals("/download/" + apk.getName())) {
                type = "application/vnd.android.package-archive";
                out = Files.readAllBytes(apk.toPath());
            } else if (host.equals("shieldnet.example") && path.equals("/download/ExampleCo-BlockPage-CA.crt")) {
                type = "application/x-x509-ca-cert";
                out = Files.readAllBytes(new File(dir(), "ca.crt").toPath());
            } else if (host.equals("shieldnet.example") && path.equals("/blocked")) {
                type = "text/html";
                out = "<html><body><h1>Blocked</h1><p>This site is blocked by your filter.</p></body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("doh.fennetix.org") && path.startsWith("/doh/") && path.length() > 5) {
                byte[] query = post ? body : null;
                String dns = form(String.valueOf(x.getRequestURI().getRawQuery())).get("dns");
                try {
                    if (!post && dns != null) query = Base64.getUrlDecoder().decode(dns);
                } catch (IllegalArgumentException e) {
                    query = null;
                }
                out = query == null ? null : answer(query, filterOf(path.split("/")[2]));
                if (out == null) {
                    code = 400;
                    out = "bad DNS query".getBytes(StandardCharsets.UTF_8);
                } else {
                    type = "application/dns-message";
                }
            }
            if (out == null) {
                code = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, out.length);
            x.getResponseBody().write(out);
        } finally {
            x.close();
        }
    }

    static File apk() {
        File[] files = releaseDir == null ? null : releaseDir.listFiles((d, n) -> n.endsWith(".apk"));
        if (files == null || files.length == 0) return null;
        Arrays.sort(files);
        return files[0];
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String hex(String algorithm, byte[] data) throws IOException {
        try {
            return String.format("%0" + (MessageDigest.getInstance(algorithm).getDigestLength() * 2) + "x",
                    new BigInteger(1, MessageDigest.getInstance(algorithm).digest(data)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
