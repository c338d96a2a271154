/*
 * Drives the status activity under Robolectric and checks the text, colour, action button, dialogs
 * and started activities and services that each state and button produces. Each test sets the
 * static flags on DnsGuidanceUtils, DnsFallbackManager and MyAccessibilityService, and the "prefs"
 * file, directly. These statics are shared by the whole process, so reset runs before and after
 * every test and clears them through OnboardingTest.resetStatics. Status is read in two ways: by
 * calling refreshStatus through assertShown, or, after a broadcast or a link change, by idling the
 * main looper before reading the text.
 */
package com.fennetix.androidapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LinkProperties;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.passcode.PasscodeDialog;
import app.solvinix.AppLogger;
import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;
import app.solvinix.DnsStateListener;
import app.ui.AppCallbacks;
import app.ui.listeners.StatusActionListener;

/** The status screen, its buttons, and the DNS state listener. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /**
     * Captured when the instance is built, which is before reset runs, so reset can put dotValue
     * back to the value the process held. The Resume click in the first test overwrites dotValue.
     */
    private final String dot = MyAccessibilityService.dotValue.get();

    /**
     * Runs both as setup and as teardown, so flags left by one test cannot leak into the next test
     * here or into another class sharing the process.
     */
    @Before
    @After
    public void reset() {
        OnboardingTest.resetStatics();
        MyAccessibilityService.dotValue.set(dot);
        prefs = app.getSharedPreferences("prefs", 0);
    }

    /**
     * Forces a refresh first so the three checks reflect the flags as they are now, not as they
     * were at the last lifecycle step. Colours are compared as exact ARGB ints, so a change in
     * alpha alone also fails the check.
     */
    private static void assertShown(StatusActivity a, String text, int colour, int action) {
        a.refreshStatus();
        assertEquals(text, a.statusText.getText().toString());
        assertEquals(colour, a.statusText.getCurrentTextColor());
        assertEquals(action, a.actionButton.getVisibility());
    }

    @Test
    public void eachProtectionStateHasItsTextAndColour() {
        // setup runs create, start and resume, so the activity's own refresh has already happened
        // before the first assertShown.
        StatusActivity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertShown(a, "No Filter", 0xFF555555, View.GONE);
        // Private DNS marked active with a recognised hostname shows that hostname's filter name
        // in the app's yellow colour.
        DnsGuidanceUtils.privateDnsActive = true;
        DnsGuidanceUtils.lastHostname = "adult-filter-dns.filterly.example";
        assertShown(a, "Adult Filter", app.getColor(R.color.yellow), View.GONE);
        DnsGuidanceUtils.lastHostname = "dns.other.example";
        // An unknown hostname is no filter, and the guidance flag is dropped.
        assertShown(a, "No Filter", 0xFF555555, View.GONE);
        assertFalse(DnsGuidanceUtils.privateDnsActive);

        // A captive portal on top of the no-filter state turns the text orange and shows the
        // button, and the button opens Wi-Fi settings.
        DnsFallbackManager.captivePortalActive = true;
        assertShown(a, "No Filter", 0xFFFF9800, View.VISIBLE);
        a.actionButton.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Clearing captiveInformed while the portal flag is still set turns the same state into
        // red Filtering Paused. The portal flag is then dropped, so the mode checks that follow
        // start with no portal.
        DnsFallbackManager.captiveInformed = false;
        assertShown(a, "Filtering Paused", 0xFFD32F2F, View.VISIBLE);
        DnsFallbackManager.captivePortalActive = false;

        // From here the state comes from the filtering_mode preference. paused_temp gives orange
        // with no button, and paused_manual gives red Disabled with a Resume button.
        prefs.edit().putString("filtering_mode", "paused_temp").apply();
        assertShown(a, "Filtering Paused", 0xFFFF9800, View.GONE);
        prefs.edit().putString("filtering_mode", "paused_manual").putString("dot_hostname_cache", "family-filter-dns.filterly.example").apply();
        assertShown(a, "Filtering Disabled", 0xFFD32F2F, View.VISIBLE);
        assertEquals("Resume", a.actionButton.getText().toString());
        // Resume re-enables Private DNS with the cached hostname.
        a.actionButton.performClick();
        // The click records private_dns only as pending, arms setDNS with the cached hostname, and
        // starts the intent that MyAccessibilityService.settingsIntent builds.
        assertEquals("private_dns", prefs.getString("pending_filtering_mode", null));
        assertEquals("family-filter-dns.filterly.example", MyAccessibilityService.dotValue.get());
        assertTrue(MyAccessibilityService.setDNS.get());
        assertEquals(MyAccessibilityService.settingsIntent().getAction(), shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void broadcastsAndLinkChangesRefreshAndMonitoringFollowsTheScreen() {
        // A null prepare result makes VpnService.prepare report that consent is already given.
        // That lets vpn mode go straight to starting MainVpnService once the screen resumes.
        prefs.edit().putString("filtering_mode", "vpn").putInt("isFirstTime", 1).apply();
        ShadowVpnService.setPrepareResult(null);
        // Only create has run here, so start and resume, and the monitoring they switch on, have
        // not happened yet.
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class).create();
        StatusActivity a = controller.get();
        // Before monitoring starts, DNS state changes go to the screen.
        LinkProperties lp = new LinkProperties();
        lp.setUsePrivateDns(true);
        lp.setPrivateDnsServerName("family-filter-dns.filterly.example");
        // The listener gets a null network and only the link properties. The screen text updates
        // once the main looper is idled.
        new DnsStateListener().onLinkPropertiesChanged(null, lp);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DnsGuidanceUtils.privateDnsActive);
        assertEquals("family-filter-dns.filterly.example", DnsGuidanceUtils.lastHostname);
        assertEquals("Family Filter", a.statusText.getText().toString());

        controller.start().resume();
        // The health future is kept so the pause checks can prove that this same task was
        // cancelled, not merely that the field was cleared.
        DnsFallbackManager manager = a.fallbackManager;
        assertTrue(manager.enabled);
        Future health = manager.healthCheckFuture;
        assertFalse(health.isCancelled());
        assertTrue(DnsGuidanceUtils.dnsGuidanceCallback instanceof AppCallbacks);
        // VPN mode with no VPN running starts the fallback.
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Any ACTION_VPN_STATUS broadcast makes the screen read the mode again, shown here by the
        // change to paused_temp.
        prefs.edit().putString("filtering_mode", "paused_temp").apply();
        app.sendBroadcast(new Intent(MainVpnService.ACTION_VPN_STATUS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Filtering Paused", a.statusText.getText().toString());

        controller.pause();
        assertFalse(manager.enabled);
        assertTrue(health.isCancelled());
        assertNull(manager.healthCheckFuture);
        assertNull(manager.executor);
        // After pause, paused_manual is written and broadcast, yet the text stays Filtering Paused
        // rather than Filtering Disabled. This shows the screen no longer follows broadcasts once
        // paused.
        prefs.edit().putString("filtering_mode", "paused_manual").apply();
        app.sendBroadcast(new Intent(MainVpnService.ACTION_VPN_STATUS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Filtering Paused", a.statusText.getText().toString());
    }

    /**
     * Pops the next started activity and returns its class name. It throws NullPointerException
     * when nothing was started, so it is used only where a start is expected.
     */
    private static String next(StatusActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void configurationsAndMenuWithAndWithoutPasscode() {
        OnboardingTest.accessibilityOn(app);
        StatusActivity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // With no pin stored, both buttons navigate at once: the menu's first list item opens
        // PaidFilterActivity and its second opens FreeFiltersActivity.
        a.findViewById(R.id.configurations_button).performClick();
        assertEquals(SettingsActivity.class.getName(), next(a));
        a.findViewById(R.id.menu_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(PaidFilterActivity.class.getName(), next(a));
        a.findViewById(R.id.menu_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(FreeFiltersActivity.class.getName(), next(a));

        // Once a pin is stored, the same button shows a PasscodeDialog at stage 2 instead. Nothing
        // starts until its listener reports true, and a false result leaves the screen in place.
        DnsGuidanceUtils.storePinCode(prefs, "1234");
        a.findViewById(R.id.configurations_button).performClick();
        PasscodeDialog passcode = (PasscodeDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, passcode.stage);
        assertNull(shadowOf(a).getNextStartedActivity());
        passcode.listener.onResult(false);
        assertNull(shadowOf(a).getNextStartedActivity());
        passcode.listener.onResult(true);
        assertEquals(SettingsActivity.class.getName(), next(a));

        a.findViewById(R.id.menu_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        passcode = (PasscodeDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(a).getNextStartedActivity());
        // The menu route shows the dialog with a StatusActionListener whose mode is 2 for this
        // item, and that listener opens FreeFiltersActivity on success.
        assertEquals(2, ((StatusActionListener) passcode.listener).mode);
        passcode.listener.onResult(true);
        assertEquals(FreeFiltersActivity.class.getName(), next(a));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        StatusActivity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
        a.findViewById(R.id.about_button).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("9.25"));
        // The positive button leads to an ACTION_VIEW intent for the website. Idling the looper
        // first lets any queued click work finish before the intent is read.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://filterly.example", web.getDataString());
    }

    @Test
    public void guidanceInfoAndLogs() throws Exception {
        OnboardingTest.accessibilityOn(app);
        // paused_manual with a cached hostname sets up both checks below: the guidance button
        // copies that hostname and shows a toast, and the info dialog for this mode mentions
        // Resume.
        prefs.edit().putString("dot_hostname_cache", "family-filter-dns.filterly.example").putString("filtering_mode", "paused_manual").apply();
        StatusActivity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
        a.findViewById(R.id.guidance_button).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("family-filter-dns.filterly.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your ShieldNet hostname is copied."));

        a.findViewById(R.id.info_button).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().contains("Resume"));

        // The static log file is pointed at a temp file holding one line. The logs button then
        // starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file's text.
        AppLogger.logFile = File.createTempFile("fennetix", ".log");
        Files.write(AppLogger.logFile.toPath(), "line one\n".getBytes());
        a.findViewById(R.id.logs_button).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("line one\n", send.getStringExtra(Intent.EXTRA_TEXT));
        // With no log file set, the logs button starts nothing.
        AppLogger.logFile = null;
        a.findViewById(R.id.logs_button).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
