/*
 * Checks which DoH server path DnsCache.getServerUrl derives from the Private DNS host saved as
 * "pdv" in SecurePrefs, with DnsCache's static context and prefs set to the test application's.
 */
package dns;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.solvinix.SecurePrefs;

@RunWith(RobolectricTestRunner.class)
public class DnsCacheTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the cached SecurePrefs so each test reads the value it just wrote.
        SecurePrefs.prefsCache = null;
        DnsCache.context = context;
        DnsCache.prefs = context.getSharedPreferences("prefs", 0);
    }

    private String serverFor(String pdv) {
        SecurePrefs.getSecurePrefs(context).edit().putString("pdv", pdv).commit();
        return DnsCache.getServerUrl();
    }

    @Test
    public void savedHostnameChoosesTheDohPath() {
        assertEquals("doh.fennetix.org/doh/family-filter/", serverFor("family-filter-dns.sentrynet.example"));
        assertEquals("doh.fennetix.org/doh/adult-filter/", serverFor("adult-filter-dns.sentrynet.example"));
        // The 16 characters after "custom" come back as four groups of four, joined by colons.
        assertEquals("doh.fennetix.org/doh/custom-filter/ABCD:EFGH:IJKL:MNOP/", serverFor("customABCDEFGHIJKLMNOP.dns.example"));
        // A custom id of the wrong length falls back to the primary server.
        DnsCache.prefs.edit().putString("primary_server", "doh.fennetix.org/doh/security-filter/").commit();
        assertEquals("doh.fennetix.org/doh/security-filter/", serverFor("customABC.dns.example"));
    }
}
