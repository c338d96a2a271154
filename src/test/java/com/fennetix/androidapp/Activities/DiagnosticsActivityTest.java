/*
 * Robolectric tests for DiagnosticsActivity. setUp points its plain DNS checks at StandIns' local
 * address and clears the static preference and cache state left by other tests. One test checks
 * that a blank code is refused. The other runs the full diagnostics, polls until the save button
 * is enabled again, then checks the report and its copy and share actions.
 */
package com.fennetix.androidapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.diagnostics.DnsDiagnostics;
import app.solvinix.SecurePrefs;
import dns.DnsCache;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    Application app;

    @Before
    public void setUp() {
        StandIns.start();
        DnsDiagnostics.plainDnsServer = StandIns.address;
        SecurePrefs.prefsCache = null;
        DnsCache.context = null;
        // DnsCache keeps its context and prefs in static fields, so they are cleared to avoid
        // reusing another test's application.
        DnsCache.prefs = null;
        app = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void emptyCodeIsRefused() {
        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        // Spaces alone count as empty: a toast appears, the button stays enabled and no result is
        // written.
        a.accessCodeField.setText("   ");
        a.saveButton.performClick();
        assertEquals("Please enter your account code", ShadowToast.getTextOfLatestToast());
        assertTrue(a.saveButton.isEnabled());
        assertEquals("", a.resultText.getText().toString());
    }

    @Test
    public void runShowsTheChecksAndOffersTheReport() throws Exception {
        // The stored "ac" value pre-fills the account code field, as the next assertion shows; the
        // hostname stored under "pdv" leads to the adult-filter DoH section in the report.
        SecurePrefs.getSecurePrefs(app).edit().putString("ac", "AC-42")
                .putString("pdv", "adult-filter-dns.filterly.example").apply();
        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        assertEquals("AC-42", a.accessCodeField.getText().toString());
        a.saveButton.performClick();
        // While the run lasts, save is disabled and testButton hidden; the loop waits up to 600 ×
        // 50 ms, about 30 s, for save to come back.
        assertFalse(a.saveButton.isEnabled());
        assertEquals(View.GONE, a.testButton.getVisibility());
        for (int i = 0; i < 600 && !a.saveButton.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.saveButton.isEnabled());
        assertEquals(View.VISIBLE, a.testButton.getVisibility());
        assertEquals(View.VISIBLE, a.resetButton.getVisibility());

        String report = a.pendingText;
        assertTrue(report, report.contains("Account code: AC-42"));
        assertTrue(report, report.contains("--- DoH: doh.fennetix.org/doh/adult-filter/ ---"));
        assertTrue(report, report.contains("dnsfilter.example → 192.0.2.10 [NOERROR]"));
        assertTrue(report, report.contains("pornhub.com → BLOCKED (NXDOMAIN)"));
        assertTrue(report, report.contains("TCP :853: PASS"));
        assertTrue(report, report.contains("TLS: PASS"));
        assertTrue(report, report.contains("HTTP 200 OK"));
        assertTrue(report, report.contains("DNS Query (dnsfilter.example/A): PASS | rcode=0 answers=1"));
        // The result text is the "Running diagnostics..." header line followed by the same report
        // held in pendingText.
        assertEquals("Running diagnostics...\n" + report, a.resultText.getText().toString());

        // testButton copies the exact report to the clipboard; resetButton wraps it in an
        // ACTION_SEND intent inside a chooser.
        a.testButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        a.resetButton.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
