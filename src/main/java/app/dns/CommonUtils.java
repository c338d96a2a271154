/*
 * A mixed set of static helpers sits alongside abstract compare-and-set hooks that a subclass
 * implements over future and waiter nodes. The helpers cover several areas: mapping primitive
 * classes to their wrappers, building integer ranges and stepped progressions, appending values to
 * a StringBuilder, checking radix and character equality, and looking up or walking Android views.
 * probeDotServer opens a TLS connection on port 853 and sends one length-prefixed DNS query. It
 * then turns the outcome into a small status code. The static helpers share no state with one
 * another.
 */
package app.dns;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import app.diagnostics.DnsDiagnostics;
import functional.ValueGetter;
import reflect.ClassRef;
import runtime.Checks;
import runtime.ClassHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ranges.Progression;
import ranges.Range;

import futures.FutureBase;
import futures.HeadNode;
import futures.WaiterNode;

public abstract class CommonUtils {
    /**
     * Subclasses supply the atomic updates; each cas method returns whether the swap took place,
     * so callers can retry on false.
     */
    public abstract boolean casHead(FutureBase lock, HeadNode waiter);

    public abstract boolean casNext(FutureBase lock, WaiterNode expected, WaiterNode update);

    public abstract boolean casValue(FutureBase lock, Object expected, Object update);

    public abstract void setNext(WaiterNode waiter, WaiterNode next);

    public static Method cachedMethod;
    public static boolean enabled;

    /**
     * classRef must be a ClassHolder, or the cast below throws ClassCastException. Non-primitive
     * classes come back unchanged, while a primitive such as int maps to Integer.class.
     */
    public static final Class<?> toWrapperClass(ClassRef classRef) {
        Checks.checkParameter(classRef, "<this>");
        Class<?> cls = ((ClassHolder) classRef).javaClass();
        if (!cls.isPrimitive()) {
            return cls;
        }
        switch (cls.getName()) {
            case "boolean":
                return Boolean.class;
            case "byte":
                return Byte.class;
            case "char":
                return Character.class;
            case "double":
                return Double.class;
            case "float":
                return Float.class;
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "short":
                return Short.class;
            case "void":
                return Void.class;
        }
        return cls;
    }

    public abstract void setOwner(WaiterNode node, Thread owner);

    /**
     * The guard stops until - 1 from overflowing to MAX_VALUE; for example, rangeUntil(0, 3) gives
     * first 0 and last 2.
     */
    public static Range rangeUntil(int from, int until) {
        if (until <= Integer.MIN_VALUE) {
            return Range.EMPTY;
        }
        return new Range(from, until - 1, 1);
    }

    /**
     * The step keeps the direction of the range. If the range has step -1, withStep(range, 2)
     * builds a Progression with step -2.
     */
    public static final Progression withStep(Range range, int step) {
        Checks.checkParameter(range, "<this>");
        boolean positive = true;
        // A zero or negative step falls through to the exception.
        if (step <= 0) {
            positive = false;
        }
        if (positive) {
            int rangeStep = range.step;
            int last = range.last;
            int first = range.first;
            if (rangeStep <= 0) {
                step = -step;
            }
            return new Progression(first, last, step);
        }
        throw new IllegalArgumentException("Step must be positive, was: " + Integer.valueOf(step) + ".");
    }

    /**
     * A non-null valueGetter takes priority over the type checks. A null obj goes through the
     * CharSequence branch, so StringBuilder appends the text "null".
     */
    public static void appendValue(StringBuilder sb, Object obj, ValueGetter valueGetter) throws IOException {
        if (valueGetter != null) {
            sb.append((CharSequence) valueGetter.invoke(obj));
        } else if (obj == null || (obj instanceof CharSequence)) {
            sb.append((CharSequence) obj);
        } else if (obj instanceof Character) {
            sb.append(((Character) obj).charValue());
        } else {
            sb.append(String.valueOf(obj));
        }
    }

    /**
     * The accepted radix runs from 2 to 36 inclusive. The lower bound comes from minRadix and the
     * upper bound from radixRange.last.
     */
    public static void checkRadix(int radix) {
        Range radixRange = new Range(2, 36, 1);
        int minRadix = 2;
        if (minRadix <= radix && radix <= radixRange.last) {
            return;
        }
        throw new IllegalArgumentException("radix " + radix + " was not in valid range " + radixRange);
    }

    public static final boolean charEquals(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char firstUpper = Character.toUpperCase(first);
        char secondUpper = Character.toUpperCase(second);
        // The lowercase comparison catches characters whose uppercase forms differ but which still
        // fold to the same lowercase.
        if (firstUpper != secondUpper && Character.toLowerCase(firstUpper) != Character.toLowerCase(secondUpper)) {
            return false;
        }
        return true;
    }

    /**
     * Only the children are searched, in index order, and rootView itself is never matched. Each
     * child's findViewById checks that child and its whole subtree, and the first hit is returned.
     */
    public static View findDescendantView(View rootView, int viewId) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            View target = child.findViewById(viewId);
            if (target != null) return target;
        }
        return null;
    }
    public static void scanParents(EditorInfo editorInfo, InputConnection source, TextView targetView) {
        ViewParent viewParent;
        // Processing stops early when source is null or a hint is already set. Otherwise
        // editorInfo and targetView are dereferenced, so both must be non-null.
        if (source == null || editorInfo.hintText != null) {
            return;
        }
        viewParent = targetView.getParent();
        // Walks up to the outermost View parent; nothing is read from the parents.
        while (viewParent instanceof View) {
            viewParent = viewParent.getParent();
        }
    }

    // Returns 1 when the server answers, 2 on a DNS error code, 3 on timeout,
    // 4 on a failed TLS handshake and 5 on any other error.
    public static int probeDotServer(String serverHost) {
        // The default factory layers TLS over a socket that is already connected, which lets the
        // connect timeout apply separately from the read timeout.
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        Socket rawSocket = null;
        SSLSocket sslSocket = null;
        try {
            rawSocket = new Socket();
            // Connect with 6s timeout
            rawSocket.connect(new InetSocketAddress(serverHost, 853), 6000);
            // Passing true makes closing sslSocket also close rawSocket, which the finally block
            // relies on.
            sslSocket = (SSLSocket) factory.createSocket(rawSocket, serverHost, 853, true);
            // Set SO_TIMEOUT for all I/O on SSLSocket
            sslSocket.setSoTimeout(6000);
            // Perform the TLS handshake
            sslSocket.startHandshake();

            byte[] query = DnsDiagnostics.buildDnsQuery(0x1234, "fennetix.org");
            DataOutputStream out = new DataOutputStream(sslSocket.getOutputStream());
            // The query is framed with a two-byte big-endian length prefix, as DNS over a stream
            // requires.
            out.writeShort(query.length);
            out.write(query);
            out.flush();

            DataInputStream in = new DataInputStream(sslSocket.getInputStream());
            int respLen = in.readUnsignedShort();
            // A zero length or one above 4096 is rejected before any buffer is allocated. A short
            // stream makes readFully throw, which ends up as code 5.
            if (respLen <= 0 || respLen > 4096) {
                Log.w("DotHealthChecker", "Probe to " + serverHost + ": bad response length " + respLen);
                return 5;
            }
            byte[] resp = new byte[respLen];
            in.readFully(resp);
            // A DNS header needs at least four bytes before the rcode byte can be read.
            if (respLen < 4) {
                return 5;
            }

            // The rcode is the low four bits of header byte 3, and 0 means no error.
            int rcode = resp[3] & 0x0F;
            if (rcode == 0) {
                Log.d("DotHealthChecker", "Probe to " + serverHost + ": OK");
                return 1;
            } else {
                Log.w("DotHealthChecker", "Probe to " + serverHost + ": rcode=" + rcode);
                return 2;
            }

        } catch (SSLHandshakeException e) {
            Log.w("DotHealthChecker", "Probe to " + serverHost + ": TLS handshake failed - " + e.getMessage());
            return 4;
        } catch (SocketTimeoutException e) {
            Log.w("DotHealthChecker", "Probe to " + serverHost + ": timeout - " + e.getMessage());
            return 3;
        } catch (Exception e) {
            Log.w("DotHealthChecker", "Probe to " + serverHost + ": I/O error - " + e.getMessage());
            return 5;
        } finally {
            // The TLS socket closes the raw socket along with itself
            try {
                // The raw socket is closed directly only when TLS wrapping never happened.
                if (sslSocket != null) {
                    sslSocket.close();
                } else if (rawSocket != null) {
                    rawSocket.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
