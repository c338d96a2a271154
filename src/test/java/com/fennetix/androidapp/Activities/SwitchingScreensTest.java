/*
 * Walks the flow between the filtering mode screen, the Private DNS switching screen and the VPN
 * switching screen. Each test checks what a step writes to the prefs file and which activity,
 * service or dialog follows. A chosen mode is first written as pending_filtering_mode, and
 * filtering_mode changes only when the switch completes, here on the VPN consent result. Timed
 * steps are driven by idling the main looper for fixed spans of 1.2 s and 1.5 s, so delays in the
 * screens must fit within those spans.
 */
package com.fennetix.androidapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import app.solvinix.DnsFallbackManager;
import app.solvinix.SecurePrefs;

@RunWith(RobolectricTestRunner.class)
public class SwitchingScreensTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the secure prefs cache and the accessibility statics before each test means no
        // state from an earlier test reaches these screens. A null prepare result means VPN
        // consent counts as granted until askConsent sets an intent.
        SecurePrefs.prefsCache = null;
        ShadowVpnService.setPrepareResult(null);
        prefs = app.getSharedPreferences("prefs", 0);
        // commit writes synchronously, so the cached hostname is stored before any screen reads
        // it.
        prefs.edit().putString("dot_hostname_cache", "family.example").commit();
        MyAccessibilityService.setDNS.set(false);
        MyAccessibilityService.dotValue.set("");
    }

    /**
     * Advances the main looper's clock by the given span and runs whatever falls due within it.
     * idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void filteringModeSwitchesToPrivateDnsAndOffersVpnOnlyWhenPaid() {
        prefs.edit().putString("filtering_mode", "vpn").commit();
        FilteringModeActivity screen = Robolectric.buildActivity(FilteringModeActivity.class).setup().get();
        // The VPN option (the one that offers VPN) is both highlighted and marked.
        assertEquals(R.drawable.rounded_selector_bg, shadowOf(screen.findViewById(R.id.dns_option_layout).getBackground()).getCreatedFromResId());
        assertEquals("\u25CF", ((TextView) screen.findViewById(R.id.paid_mode_indicator)).getText().toString());
        // Without the ipa flag, tapping this option only shows the paid label and a dialog whose
        // message mentions paid.
        screen.findViewById(R.id.dns_option_layout).performClick();
        assertEquals("Paid feature", ((TextView) screen.findViewById(R.id.paid_mode_label)).getText().toString());
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains("paid"));

        // Choosing the other layout records private_dns as pending while filtering_mode stays vpn.
        // It also passes the cached hostname to the switching screen as the dot_hostname extra.
        screen.findViewById(R.id.vpn_option_layout).performClick();
        assertEquals("private_dns", prefs.getString("pending_filtering_mode", null));
        assertEquals("vpn", prefs.getString("filtering_mode", null));
        Intent switching = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrivateDnsSwitchingActivity.class.getName(), switching.getComponent().getClassName());
        assertEquals("family.example", switching.getStringExtra("dot_hostname"));

        // The switching screen hands the hostname to the accessibility service after 1.2 s.
        PrivateDnsSwitchingActivity next = Robolectric.buildActivity(PrivateDnsSwitchingActivity.class, switching).setup().get();
        idle(1200);
        assertEquals("family.example", MyAccessibilityService.dotValue.get());
        assertTrue(MyAccessibilityService.setDNS.get());
        assertTrue(next.isFinishing());

        // Paid: VPN asks first, then requests the vpn mode.
        prefs.edit().putBoolean("ipa", true).remove("pending_filtering_mode").putString("filtering_mode", "private_dns").commit();
        screen = Robolectric.buildActivity(FilteringModeActivity.class).setup().get();
        screen.findViewById(R.id.dns_option_layout).performClick();
        // The vpn request is written only after the confirmation dialog's positive button is
        // pressed, and idle(0) runs whatever that click queued.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("vpn", prefs.getString("pending_filtering_mode", null));
    }

    /**
     * Requests vpn through a new DnsFallbackManager, then makes VpnService.prepare return a
     * consent intent so the switching screen has to ask. After 1.5 s the screen has started that
     * intent for a result. The given answer is fed back as if the system consent dialog had
     * returned it.
     */
    private VpnSwitchingActivity askConsent(int answer) {
        new DnsFallbackManager(app).requestModeSwitch("vpn");
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
        VpnSwitchingActivity screen = Robolectric.buildActivity(VpnSwitchingActivity.class).setup().get();
        idle(1500);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, answer, null);
        return screen;
    }

    @Test
    public void vpnConsentGrantedCommitsVpnStartsTheServiceAndOpensStatus() {
        VpnSwitchingActivity screen = askConsent(Activity.RESULT_OK);
        assertEquals("vpn", prefs.getString("filtering_mode", null));
        assertNull(prefs.getString("pending_filtering_mode", null));
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Earlier starts are cleared so the two reads below see only what the dialog button
        // causes.
        shadowOf(app).clearNextStartedActivities();

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The exemption screen opens, and the dismissal goes on to the status screen.
        String started = shadowOf(app).getNextStartedActivity() + " " + shadowOf(app).getNextStartedActivity();
        // The two starts are joined by their Intent.toString forms, so the checks pass in either
        // order.
        assertTrue(started, started.contains("act=android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        assertTrue(started, started.contains("/.Activities.StatusActivity"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void vpnConsentDeniedStaysInPrivateDnsAndReenablesIt() {
        VpnSwitchingActivity screen = askConsent(Activity.RESULT_CANCELED);
        // A new manager reads the mode from storage, not from the instance askConsent used. A
        // refusal leaves private_dns pending again and re-arms the cached hostname.
        assertEquals("private_dns", new DnsFallbackManager(app).getFilteringMode());
        assertEquals("private_dns", prefs.getString("pending_filtering_mode", null));
        assertEquals("family.example", MyAccessibilityService.dotValue.get());
        assertTrue(screen.isFinishing());
    }
}
