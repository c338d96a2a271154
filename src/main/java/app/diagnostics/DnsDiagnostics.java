/*
 * Runs network checks for a diagnostics screen and records each result line both in an in-memory
 * log and, when a UI host is present, in the activity's log view. Static helpers build raw DNS
 * queries in wire format: an A query for any domain and a fixed TXT query. Other static helpers
 * parse responses into IPv4 strings or joined TXT text. The instance tests send these queries over
 * UDP port 53, as DNS-over-HTTPS GET requests, and over TLS on port 853. They also run the system
 * ping and traceroute binaries and time plain HTTP fetches through the shared OkHttp client. Most
 * tests write a header and a trailing blank line, but testDoh and testDotTls write neither, so
 * callers frame their output.
 */
package app.diagnostics;

import app.ui.AppCallbacks;

import android.content.Context;

import com.fennetix.androidapp.Activities.DiagnosticsActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DnsDiagnostics {

  /** The plain-DNS server testPlainDns asks; runs and tests may point it at another address. */
  public static String plainDnsServer = "203.0.113.10";

  public final Context context;
  public final AppCallbacks uiHost;
  /**
   * Collects every message passed to appendLog, each ending in a newline, so the whole report
   * exists apart from the UI.
   */
  public final StringBuilder log = new StringBuilder();
  /**
   * Shared by testHttp and testDoh, with connect and read each capped at 10 seconds, so a stalled
   * server ends in a FAIL line instead of an indefinite wait.
   */
  public final OkHttpClient httpClient = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .build();

  public DnsDiagnostics(Context context, AppCallbacks uiHost) {
    this.context = context;
    this.uiHost = uiHost;
  }

  /**
   * Only the low 16 bits of id are used, written high byte first; for example 0x3001 becomes bytes
   * 0x30, 0x01. The name "dnsfilter.example" is encoded as 9 "dnsfilter" 7 "example" 0, so the
   * packet is 12 header bytes + 19 name bytes + 4 type/class bytes = 35 bytes.
   */
  public static byte[] buildDnsQuery(int id, String domain) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write((id >> 8) & 0xFF);
    out.write(id & 0xFF);
    // The first flag byte 0x01 sets only the recursion-desired bit, and the second flag byte stays
    // zero.
    out.write(1); // flags: RD=1
    out.write(0);
    out.write(0); out.write(1); // QDCOUNT=1
    out.write(0); out.write(0); // ANCOUNT=0
    out.write(0); out.write(0); // NSCOUNT=0
    out.write(0); out.write(0); // ARCOUNT=0
    for (String part : domain.split("\\.")) {
      byte[] bytes = part.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
      out.write(bytes.length);
      out.write(bytes, 0, bytes.length);
    }
    out.write(0); // root null
    out.write(0); out.write(1); // QTYPE=A
    out.write(0); out.write(1); // QCLASS=IN
    return out.toByteArray();
  }

  /**
   * Uses the same layout as buildDnsQuery but with a fixed ID of 1, a fixed name and QTYPE 16
   * (TXT); testDotEdge reads the edge location from the answer.
   */
  public static byte[] buildTxtQuery() {
    String domain = "location.dnsfilter.example";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0); out.write(1); // ID
    out.write(1);               // flags: RD=1
    out.write(0);
    out.write(0); out.write(1); // QDCOUNT=1
    out.write(0); out.write(0); // ANCOUNT=0
    out.write(0); out.write(0); // NSCOUNT=0
    out.write(0); out.write(0); // ARCOUNT=0
    for (String part : domain.split("\\.")) {
      byte[] bytes = part.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
      out.write(bytes.length);
      out.write(bytes, 0, bytes.length);
    }
    out.write(0);
    out.write(0); out.write(16); // QTYPE=TXT
    out.write(0); out.write(1);  // QCLASS=IN
    return out.toByteArray();
  }

  /**
   * Skips the 12-byte header, then each question (its name plus 4 bytes of type and class). It
   * then walks each answer, whose fixed part after the name is type(2), class(2), TTL(4) and
   * rdlength(2), 10 bytes in total. Only type-1 records with 4-byte data are kept, in
   * dotted-decimal form. The result is empty for responses shorter than a header.
   */
  public static ArrayList<String> parseARecords(byte[] resp) {
    ArrayList<String> ips = new ArrayList<>();
    if (resp.length < 12) return ips;
    int qdcount = ((resp[4] & 0xFF) << 8) | (resp[5] & 0xFF);
    int ancount = ((resp[6] & 0xFF) << 8) | (resp[7] & 0xFF);
    int pos = 12;
    for (int i = 0; i < qdcount && pos < resp.length; i++) {
      pos = skipName(resp, pos) + 4;
    }
    for (int i = 0; i < ancount && pos < resp.length; i++) {
      pos = skipName(resp, pos);
      // Stops instead of reading past the buffer when an answer's 10 fixed bytes are incomplete.
      if (pos + 10 > resp.length) break;
      int rtype = ((resp[pos] & 0xFF) << 8) | (resp[pos + 1] & 0xFF);
      int rdlen = ((resp[pos + 8] & 0xFF) << 8) | (resp[pos + 9] & 0xFF);
      pos += 10;
      if (rtype == 1 && rdlen == 4 && pos + 4 <= resp.length) {
        ips.add((resp[pos] & 0xFF) + "." + (resp[pos + 1] & 0xFF) + "."
            + (resp[pos + 2] & 0xFF) + "." + (resp[pos + 3] & 0xFF));
      }
      // Advances by rdlen even for non-A records, such as a CNAME, so the cursor lands on the next
      // record's name.
      pos += rdlen;
    }
    return ips;
  }

  /**
   * Returns a status string instead of throwing. It gives "malformed" below 12 bytes, the rcode
   * name when the rcode is nonzero, "no TXT records" when ANCOUNT is 0, and otherwise the text of
   * each TXT answer joined with " | ".
   */
  public static String parseTxtRecords(byte[] resp) {
    if (resp.length < 12) return "malformed";
    // The response code is the low 4 bits of header byte 3.
    int rcode = resp[3] & 0x0F;
    if (rcode != 0) return rcodeName(rcode);
    int qdcount = ((resp[4] & 0xFF) << 8) | (resp[5] & 0xFF);
    int ancount = ((resp[6] & 0xFF) << 8) | (resp[7] & 0xFF);
    if (ancount == 0) return "no TXT records";
    int pos = 12;
    for (int i = 0; i < qdcount; i++) {
      pos = skipName(resp, pos) + 4;
    }
    java.util.List<String> results = new java.util.ArrayList<>();
    for (int i = 0; i < ancount && pos + 10 <= resp.length; i++) {
      pos = skipName(resp, pos);
      if (pos + 10 > resp.length) break;
      int rtype = ((resp[pos] & 0xFF) << 8) | (resp[pos + 1] & 0xFF);
      int rdlen = ((resp[pos + 8] & 0xFF) << 8) | (resp[pos + 9] & 0xFF);
      pos += 10;
      if (rtype == 16 && pos + rdlen <= resp.length) {
        // TXT data is a run of length-prefixed strings that are joined without a separator within
        // one record; for example, 3 'a' 'b' 'c' 2 'd' 'e' gives "abcde".
        StringBuilder sb = new StringBuilder();
        int end = pos + rdlen;
        int cursor = pos;
        while (cursor < end) {
          int len = resp[cursor++] & 0xFF;
          // A string whose declared length runs past the end of the record data is dropped, and
          // the rest of that record is ignored.
          if (cursor + len > end) break;
          sb.append(new String(resp, cursor, len, java.nio.charset.StandardCharsets.US_ASCII));
          cursor += len;
        }
        results.add(sb.toString());
      }
      pos += rdlen;
    }
    // Answers that exist but contain no TXT record, for example only CNAMEs, yield "no TXT data".
    return results.isEmpty() ? "no TXT data" : String.join(" | ", results);
  }

  /**
   * Codes without a case, such as 4, fall through to the default and become "rcode=4".
   */
  public static String rcodeName(int rcode) {
    switch (rcode) {
      case 0: return "NOERROR";
      case 1: return "FORMERR";
      case 2: return "SERVFAIL";
      case 3: return "NXDOMAIN";
      case 5: return "REFUSED";
      default: return "rcode=" + rcode;
    }
  }

  /**
   * Returns the offset just past an encoded name. A length byte with both top bits set (0xC0)
   * starts a 2-byte compression pointer that ends the name; the pointer target is not followed.
   * For example, C0 0C at 12 returns 14, and 3 'w' 'w' 'w' 0 at p returns p+5. If the buffer ends
   * first, the result is at least resp.length.
   */
  public static int skipName(byte[] resp, int pos) {
    while (pos < resp.length) {
      int len = resp[pos] & 0xFF;
      if (len == 0) { pos++; break; }
      if ((len & 0xC0) == 0xC0) { pos += 2; break; }
      pos += len + 1;
    }
    return pos;
  }

  /**
   * The log is appended on the calling thread, while the view update is posted through
   * runOnUiThread so that it runs on the main thread. uiHost.host must be a DiagnosticsActivity,
   * or the cast throws.
   */
  public void appendLog(String msg) {
    log.append(msg).append("\n");
    if (uiHost != null) {
      DiagnosticsActivity host = (DiagnosticsActivity) uiHost.host;
      host.runOnUiThread(() -> host.appendLog(msg));
    }
  }

  /**
   * Sends 3 echoes with -W 5 and waits for exit before reading output. Only lines containing
   * "packet", "rtt", "avg" or "min", or starting with "PING", are logged. Any exception, including
   * interruption, becomes a single FAIL line.
   */
  public void ping(String host) {
    appendLog("--- Ping " + host + " ---");
    try {
      Process p = Runtime.getRuntime().exec(
          new String[]{"/system/bin/ping", "-c", "3", "-W", "5", host});
      p.waitFor();
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      boolean any = false;
      while ((line = r.readLine()) != null) {
        line = line.trim();
        if (line.contains("packet") || line.contains("rtt")
            || line.contains("avg") || line.contains("min")
            || line.startsWith("PING")) {
          appendLog(line);
          any = true;
        }
      }
      if (!any) appendLog("No ping stats returned");
    } catch (Exception e) {
      appendLog("Ping FAIL: " + e.getMessage());
    }
    appendLog("");
  }

  /**
   * Uses the first of the two binaries that exists. tracepath gets only the host, while traceroute
   * is limited to 15 hops and a 2-second wait. At most 20 lines are logged before the process is
   * destroyed, so a long trace does not keep running.
   */
  public void traceroute(String host) {
    appendLog("--- Traceroute " + host + " ---");
    String[] cmds = {"/system/bin/traceroute", "/system/bin/tracepath"};
    String cmd = null;
    for (String c : cmds) {
      if (new File(c).exists()) { cmd = c; break; }
    }
    if (cmd == null) {
      appendLog("Not available on this device");
      appendLog("");
      return;
    }
    try {
      String[] args = cmd.contains("tracepath")
          ? new String[]{cmd, host}
          : new String[]{cmd, "-m", "15", "-w", "2", host};
      Process p = Runtime.getRuntime().exec(args);
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      int lines = 0;
      while ((line = r.readLine()) != null && lines < 20) {
        appendLog(line.trim());
        lines++;
      }
      p.destroy();
      if (lines == 0) appendLog("No output returned");
    } catch (Exception e) {
      appendLog("FAIL: " + e.getMessage());
    }
    appendLog("");
  }

  /**
   * Times one GET request. It logs the status, message and elapsed milliseconds, then three
   * headers when present. Non-2xx statuses are logged as normal lines; only exceptions produce
   * FAIL. try-with-resources closes the response.
   */
  public void testHttp(String url) {
    appendLog("--- HTTP Test ---");
    appendLog("GET ".concat(url));
    Request req = new Request.Builder().url(url).get().build();
    long start = System.currentTimeMillis();
    try (Response resp = httpClient.newCall(req).execute()) {
      long ms = System.currentTimeMillis() - start;
      appendLog("  HTTP " + resp.code() + " " + resp.message() + " (" + ms + "ms)");
      String ct = resp.header("Content-Type");
      String srv = resp.header("Server");
      String ray = resp.header("CF-Ray");
      if (ct != null) appendLog("  Content-Type: " + ct);
      if (srv != null) appendLog("  Server: " + srv);
      if (ray != null) appendLog("  CF-Ray: " + ray);
    } catch (Exception e) {
      appendLog("  FAIL: " + e.getMessage());
    }
    appendLog("");
  }

  // Sends an A query as a DNS-over-HTTPS GET request and logs the result.
  public void testDoh(String endpoint, String domain, int id, boolean shouldBlock) {
    byte[] query = buildDnsQuery(id, domain);
    // The query bytes go into the dns parameter as unpadded base64url, which is the GET form of
    // DNS-over-HTTPS.
    String url = endpoint + "?dns=" + Base64.getUrlEncoder().withoutPadding().encodeToString(query);
    Request req = new Request.Builder().url(url).addHeader("Accept", "application/dns-message").get().build();
    long start = System.currentTimeMillis();
    try (Response resp = httpClient.newCall(req).execute()) {
      long ms = System.currentTimeMillis() - start;
      if (!resp.isSuccessful() || resp.body() == null) {
        appendLog("  " + domain + " → HTTP " + resp.code() + " (" + ms + "ms)");
        return;
      }
      byte[] body = resp.body().bytes();
      // At least 4 bytes are needed to read the response code from byte 3.
      if (body.length < 4) {
        appendLog("  " + domain + " → FAIL: response too short");
        return;
      }
      int rcode = body[3] & 0x0F;
      ArrayList<String> ips = parseARecords(body);
      // For a domain expected to be blocked, NXDOMAIN (rcode 3) is reported as blocked, any A
      // answer is reported as a redirect, and anything else is flagged "[not blocked?]". Other
      // domains log their addresses with the rcode name, or only the rcode name.
      if (shouldBlock) {
        if (rcode == 3) appendLog("  " + domain + " → BLOCKED (NXDOMAIN) (" + ms + "ms)");
        else if (!ips.isEmpty()) appendLog("  " + domain + " → BLOCKED (redirect → " + String.join(", ", ips) + ") (" + ms + "ms)");
        else appendLog("  " + domain + " → " + rcodeName(rcode) + " [not blocked?] (" + ms + "ms)");
      } else if (!ips.isEmpty()) {
        appendLog("  " + domain + " → " + String.join(", ", ips) + " [" + rcodeName(rcode) + "] (" + ms + "ms)");
      } else {
        appendLog("  " + domain + " → " + rcodeName(rcode) + " (" + ms + "ms)");
      }
    } catch (Exception e) {
      appendLog("  " + domain + " → FAIL: " + e.getMessage());
    }
  }

  /**
   * Queries two fixed domains, the first expected to resolve and the second expected to be
   * blocked, using IDs 0x3000 and 0x3001. Each query uses its own socket with a 4-second receive
   * timeout. Results are classified as in testDoh, and a timeout becomes a FAIL line with the
   * elapsed time.
   */
  public void testPlainDns() {
    appendLog("--- Plain DNS UDP (port 53): " + plainDnsServer + " ---");
    String[] domains = {"dnsfilter.example", "pornhub.com"};
    boolean[] shouldBlock = {false, true};
    for (int i = 0; i < domains.length; i++) {
      String domain = domains[i];
      long start = System.currentTimeMillis();
      try {
        InetAddress server = InetAddress.getByName(plainDnsServer);
        byte[] query = buildDnsQuery(0x3000 + i, domain);
        DatagramSocket socket = new DatagramSocket();
        // A datagram longer than 512 bytes is cut to the buffer size. packet.getLength() gives the
        // number of bytes actually received, which is copied into resp.
        byte[] buf = new byte[512];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
          socket.setSoTimeout(4000);
          socket.send(new DatagramPacket(query, query.length, server, 53));
          socket.receive(packet);
        } finally {
          socket.close();
        }
        byte[] resp = new byte[packet.getLength()];
        System.arraycopy(buf, 0, resp, 0, packet.getLength());
        long ms = System.currentTimeMillis() - start;
        int rcode = resp[3] & 0x0F;
        java.util.List<String> ips = parseARecords(resp);
        if (shouldBlock[i]) {
          if (rcode == 3) appendLog("  " + domain + " → BLOCKED (NXDOMAIN) (" + ms + "ms)");
          else if (!ips.isEmpty()) appendLog("  " + domain + " → BLOCKED (redirect → " + String.join(", ", ips) + ") (" + ms + "ms)");
          else appendLog("  " + domain + " → " + rcodeName(rcode) + " [not blocked?] (" + ms + "ms)");
        } else if (!ips.isEmpty()) {
          appendLog("  " + domain + " → " + String.join(", ", ips) + " [" + rcodeName(rcode) + "] (" + ms + "ms)");
        } else {
          appendLog("  " + domain + " → " + rcodeName(rcode) + " (" + ms + "ms)");
        }
      } catch (Exception e) {
        long ms = System.currentTimeMillis() - start;
        appendLog("  " + domain + " → FAIL: " + e.getMessage() + " (" + ms + "ms)");
      }
    }
    appendLog("");
  }

  /**
   * A plain TCP connect to port 853 with a 6-second timeout is tried and then closed. Only on
   * success does testDotTls open a fresh connection for the TLS and query steps, so a TCP failure
   * and a TLS failure show up as separate lines.
   */
  public void testDotConnectivity(String label, String ip, String sniName) {
    appendLog("--- DoT Connectivity: " + label + " (" + ip + ") ---");
    long start = System.currentTimeMillis();
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress(ip, 853), 6000);
      long ms = System.currentTimeMillis() - start;
      appendLog("TCP :853: PASS (" + ms + "ms)");
    } catch (Exception e) {
      appendLog("TCP :853: FAIL - " + e.getMessage());
      appendLog("");
      return;
    }
    testDotTls(ip, sniName);
    appendLog("");
  }

  /**
   * Wraps a new TCP socket in TLS using the platform default factory, with sniName passed as the
   * peer host. autoClose is true, so closing sslSocket also closes the underlying socket, which is
   * why the finally block closes only one of them.
   */
  public void testDotTls(String ip, String sniName) {
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    SSLSocket sslSocket = null;
    Socket socket = null;
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(ip, 853), 6000);
      long tlsStart = System.currentTimeMillis();
      sslSocket = (SSLSocket) factory.createSocket(socket, sniName, 853, true);
      sslSocket.setSoTimeout(6000);
      sslSocket.startHandshake();
      long tlsMs = System.currentTimeMillis() - tlsStart;
      Certificate[] chain = sslSocket.getSession().getPeerCertificates();
      // The subject and expiry date come from the first certificate in the peer chain.
      if (chain.length > 0 && chain[0] instanceof X509Certificate) {
        X509Certificate cert = (X509Certificate) chain[0];
        appendLog("TLS: PASS (" + tlsMs + "ms)");
        appendLog("  Subject: " + cert.getSubjectDN().getName());
        appendLog("  Expires: " + cert.getNotAfter());
      } else {
        appendLog("TLS: PASS (" + tlsMs + "ms)");
      }
      int id = 0x1234;
      byte[] query = buildDnsQuery(id, "dnsfilter.example");
      DataOutputStream dos = new DataOutputStream(sslSocket.getOutputStream());
      long queryStart = System.currentTimeMillis();
      // DNS over TCP and TLS frames each message with a 2-byte big-endian length, which writeShort
      // supplies; the reply is read with the same framing.
      dos.writeShort(query.length);
      dos.write(query);
      dos.flush();
      DataInputStream dis = new DataInputStream(sslSocket.getInputStream());
      int respLen = dis.readUnsignedShort();
      long queryMs = System.currentTimeMillis() - queryStart;
      // Lengths outside 1 to 4095 count as failure without the body being read. The query time
      // covers only the wait for the length prefix. Only the rcode (byte 3) and the answer count
      // (bytes 6–7) are reported, and answers are not parsed.
      if (respLen > 0 && respLen < 4096) {
        byte[] resp = new byte[respLen];
        dis.readFully(resp);
        int rcode = resp[3] & 0x0F;
        int ancount = ((resp[6] & 0xFF) << 8) | (resp[7] & 0xFF);
        appendLog("DNS Query (dnsfilter.example/A): PASS | rcode=" + rcode + " answers=" + ancount + " (" + queryMs + "ms)");
      } else {
        appendLog("DNS Query (dnsfilter.example/A): FAIL - bad response length " + respLen);
      }
    } catch (SSLHandshakeException e) {
      appendLog("TLS: FAIL (handshake) - " + e.getMessage());
    } catch (Exception e) {
      appendLog("TLS/DNS: FAIL - " + e.getMessage());
    } finally {
      try {
        if (sslSocket != null) sslSocket.close();
        else if (socket != null) socket.close();
      } catch (Exception ignored) {}
    }
  }

  /**
   * Works like testDotTls but uses edgeIp itself as the TLS peer name and sends the fixed TXT
   * query. The logged time runs from the start of the TCP connect until the length prefix arrives.
   * The reply text comes from parseTxtRecords.
   */
  public void testDotEdge(String edgeIp) {
    appendLog("--- Edge Location (DoT) ---");
    appendLog("Resolver: ".concat(edgeIp));
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    long start = System.currentTimeMillis();
    Socket socket = null;
    SSLSocket sslSocket = null;
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(edgeIp, 853), 6000);
      sslSocket = (SSLSocket) factory.createSocket(socket, edgeIp, 853, true);
      sslSocket.setSoTimeout(6000);
      sslSocket.startHandshake();
      byte[] query = buildTxtQuery();
      DataOutputStream dos = new DataOutputStream(sslSocket.getOutputStream());
      dos.writeShort(query.length);
      dos.write(query);
      dos.flush();
      DataInputStream dis = new DataInputStream(sslSocket.getInputStream());
      int respLen = dis.readUnsignedShort();
      long ms = System.currentTimeMillis() - start;
      if (respLen > 0 && respLen < 4096) {
        byte[] resp = new byte[respLen];
        dis.readFully(resp);
        appendLog("  Edge: " + parseTxtRecords(resp) + " (" + ms + "ms)");
      } else {
        appendLog("  Edge: bad response length " + respLen + " (" + ms + "ms)");
      }
    } catch (Exception e) {
      long ms = System.currentTimeMillis() - start;
      appendLog("  Edge: FAIL - " + e.getMessage() + " (" + ms + "ms)");
    } finally {
      try {
        if (sslSocket != null) sslSocket.close();
        else if (socket != null) socket.close();
      } catch (Exception ignored) {}
    }
    appendLog("");
  }
}
