/*
 * Chooses the DNS-over-HTTPS server string and keeps a static map of pre-resolved host addresses.
 * getServerUrl reads the static prefs and context fields, which callers set beforehand. A 'pdv'
 * value in secure preferences wins over the 'primary_server' setting. createEndpoint wraps a
 * chosen string in a DohEndpoint and bumps the shared creation counter.
 */
package dns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.solvinix.AppLogger;
import app.solvinix.SecurePrefs;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// DNS server selection and resolved-address cache
public abstract class DnsCache {

    /**
     * With prefs null, getServerUrl returns the family-filter path at once, before secure
     * preferences are read.
     */
    public static SharedPreferences prefs;
    /**
     * Raw map from host name to the List<InetAddress> that cacheDomain resolved; resolving the
     * same host again replaces its entry.
     */
    public static HashMap cache = new HashMap<>();
    public static Context context;

    public static void cacheDomain(String url) {
        // Prefixing a scheme makes Uri treat the input as an authority, so a bare value such as
        // example.com/path yields the host example.com.
        String host = Uri.parse("https://" + url).getHost();
        try {
            List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(host));
            cache.put(host, addresses);
            AppLogger.debug("DNS", "Cached domain: " + host);
        } catch (Exception e) {
            // Resolution failures are only logged and leave any earlier cache entry in place.
            AppLogger.errorWithCause("DNS", "Failed to cache domain: " + host, e);
        }
    }

    /**
     * Returns the DoH server address to use.
     */
    public static String getServerUrl() {
        if (prefs == null) {
            return "doh.fennetix.org/doh/family-filter/";
        }

        // Priority 1: Filter from pdv in SecurePrefs
        String secureDns = "";
        // With context null, secureDns stays empty and the method falls through to primary_server.
        if (context != null) {
            SharedPreferences securePrefs = SecurePrefs.getSecurePrefs(context);
            secureDns = securePrefs.getString("pdv", "");
        }
        // The checks run in this order, so a value containing both family-filter and adult-filter
        // selects family-filter.
        if (!secureDns.isEmpty() && secureDns.contains("family-filter")) {
            return "doh.fennetix.org/doh/family-filter/";
        } else if (!secureDns.isEmpty() && secureDns.contains("adult-filter")) {
            return "doh.fennetix.org/doh/adult-filter/";
        } else if (!secureDns.isEmpty() && secureDns.contains("security-filter")) {
            return "doh.fennetix.org/doh/security-filter/";
        } else if (!secureDns.isEmpty()) {
            // Fallback: "custom" followed by a 16-character id maps to the FenneTix custom-filter,
            // with the id split into groups of four separated by ':'.
            try {
                // A value made only of dots splits into an empty array, so parts[0] throws and the
                // catch falls through to primary_server.
                String[] parts = secureDns.split("\\.");
                String hashValue = parts[0];
                if (hashValue.startsWith("custom")) {
                    String hashSuffix = hashValue.substring(6);
                    if (hashSuffix.length() == 16) {
                        StringBuilder hexGroups = new StringBuilder();
                        // For suffix 0123456789abcdef the loop appends 0123, 4567, 89ab and cdef
                        // with ':' between them, giving 0123:4567:89ab:cdef.
                        for (int i = 0; i < 16; i += 4) {
                            if (hexGroups.length() > 0) {
                                hexGroups.append(":");
                            }
                            hexGroups.append(hashSuffix, i, i + 4);
                        }
                        return "doh.fennetix.org/doh/custom-filter/" + hexGroups + "/";
                    }
                }
            } catch (Exception e) {
                // Fall through and use default
            }
        }

        // Priority 2: Use default DNS
        return prefs.getString("primary_server", "doh.fennetix.org/doh/family-filter/");
    }

    /**
     * Creates a DoH endpoint from server URL.
     *
     * Examples:
     * - doh.fennetix.org/doh/family-filter/
     * - doh.fennetix.org/doh/adult-filter/
     * - doh.fennetix.org/doh/custom-filter/<hash>/
     */
    public static DohEndpoint createEndpoint(String dohUrl) {
        dohUrl.contains("dns.fennetix");
        if (!dohUrl.contains("adult-filter")) {
            dohUrl.contains("custom-filter");
        }
        DohEndpoint endpoint = new DohEndpoint(dohUrl);
        // Counts created endpoints
        DohEndpoint.count++;
        return endpoint;
    }
}
