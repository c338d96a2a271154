/*
 * Exercises the first-run path. SplashActivity picks the next screen from the install source, the
 * onboarding flag, the filtering mode and VPN consent. GetStartedActivity hands off through the
 * accessibility prompt. The paid and free filter screens write the plain prefs, the encrypted
 * store and the accessibility service's static fields. Those statics survive across Robolectric
 * applications, so reset restores them before and after every test. Splash routing is read by
 * advancing the main looper past the splash delay and taking the intent it started.
 */
package com.fennetix.androidapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.android.volley.Response;
import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.vpn.MainVpnService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.solvinix.AppLogger;
import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;
import app.solvinix.SecurePrefs;
import app.ui.listeners.UpdateResponseListener;

/** Splash routing, Get started, the accessibility prompt, and the free and paid filters. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Robolectric supplies a fresh application for each test, and this field is captured per test
     * instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /**
     * Captured when the instance is built, before the test body runs, so reset can put back the
     * hostname that the free and paid screens overwrite.
     */
    private final String dot = MyAccessibilityService.dotValue.get();

    /**
     * Running this both before and after means a test starts from known statics and leaves none of
     * its own behind for whatever class runs next.
     */
    @Before
    @After
    public void reset() {
        resetStatics();
        MyAccessibilityService.dotValue.set(dot);
        prefs = app.getSharedPreferences("prefs", 0);
    }

    /** The app's static state outlives each test's application. */
    static void resetStatics() {
        // Clearing the cache makes the next getSecurePrefs call open the current application's
        // store rather than one held over from an earlier test.
        SecurePrefs.prefsCache = null;
        AppLogger.fileLoggingEnabled = false;
        AppLogger.logFile = null;
        AppLogger.level = 3;
        DnsGuidanceUtils.dnsStateListener = null;
        DnsGuidanceUtils.privateDnsActive = false;
        DnsGuidanceUtils.lastHostname = null;
        DnsGuidanceUtils.dnsGuidanceCallback = null;
        DnsFallbackManager.captivePortalActive = false;
        DnsFallbackManager.captiveInformed = true;
        DnsFallbackManager.modeSwitchGraceEndMillis = 0;
        MyAccessibilityService.setDNS.set(false);
        MyAccessibilityService.classToOpen = null;
        PermissionAccessibilityActivity.skipNextRedirect = false;
    }

    /**
     * Turns the accessibility setting on and lists this app's service in package/class form. Code
     * that checks whether the service is enabled then sees it as on.
     */
    static void accessibilityOn(Application app) {
        ContentResolver cr = app.getContentResolver();
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MyAccessibilityService.class.getName());
    }

    /**
     * The splash must start nothing at once. Only after one second of looper time does it finish
     * and start its destination, whose class name is returned for comparison.
     */
    private String splashRoute() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashSetsUpLoggingMigratesKeysAndRoutes() {
        // Seeds a log level and plain "ac" and "pdv" values, so one launch can show the level
        // being applied and the keys moving to the encrypted store.
        prefs.edit().putInt("log_level", 4).putString("ac", "code1").putString("pdv", "host.example").apply();
        // An encrypted "ac" already present shows that migration does not overwrite existing
        // secure values.
        SecurePrefs.getSecurePrefs(app).edit().putString("ac", "kept").apply();
        // Not onboarded, accessibility off and no store installer: sideloaded.
        assertEquals(RestrictedSettingsActivity.class.getName(), splashRoute());
        assertEquals(4, AppLogger.level);
        // A non-empty log file shows that the splash turned file logging on.
        assertTrue(AppLogger.logFile.length() > 0);
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        SharedPreferences secure = SecurePrefs.getSecurePrefs(app);
        assertEquals("host.example", secure.getString("pdv", null));
        assertFalse(prefs.contains("pdv"));
        // An encrypted value already there is not overwritten, and the plain one stays.
        assertEquals("kept", secure.getString("ac", null));
        assertEquals("code1", prefs.getString("ac", null));

        // Setting a store package as the installer changes the not-onboarded route from the
        // restricted-settings guide to Get started.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        assertEquals(GetStartedActivity.class.getName(), splashRoute());
        // Once "isFirstTime" is 1, the splash goes straight to StatusActivity.
        prefs.edit().putInt("isFirstTime", 1).apply();
        assertEquals(StatusActivity.class.getName(), splashRoute());
        prefs.edit().putString("filtering_mode", "vpn").apply();
        // VpnService.prepare returns null when consent is already held, so "vpn" mode still routes
        // to StatusActivity. A non-null consent intent routes to VpnSwitchingActivity instead.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(StatusActivity.class.getName(), splashRoute());
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        assertEquals(VpnSwitchingActivity.class.getName(), splashRoute());
        // Each launch replaces the DNS state listener instead of stacking another.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // After the five splash launches in this test, exactly one network callback is registered,
        // and it is the current listener.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(DnsGuidanceUtils.dnsStateListener));
    }

    @Test
    public void getStartedGoesThroughTheAccessibilityPrompt() {
        GetStartedActivity start = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // With accessibility off, the paid button opens the prompt and passes ChooseFilterActivity
        // as a Serializable class extra to continue to afterwards.
        start.findViewById(R.id.paidFeatureButton).performClick();
        Intent prompt = shadowOf(start).getNextStartedActivity();
        assertEquals(PermissionAccessibilityActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(ChooseFilterActivity.class, prompt.getSerializableExtra("activity"));

        // The controller is kept so the activity can be paused and resumed, which simulates coming
        // back from system Settings.
        ActivityController<PermissionAccessibilityActivity> controller = Robolectric.buildActivity(PermissionAccessibilityActivity.class, prompt).setup();
        PermissionAccessibilityActivity permission = controller.get();
        permission.findViewById(R.id.buttonGoToSettings).performClick();
        ShadowActivity shadow = shadowOf(permission);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Back from Settings with the service still off on a sideloaded install: the guide.
        controller.pause().resume();
        assertEquals(RestrictedSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(permission.isFinishing());

        // With the service enabled, a fresh prompt built from the same intent forwards to
        // ChooseFilterActivity during setup. Get started then skips the prompt entirely.
        accessibilityOn(app);
        PermissionAccessibilityActivity back = Robolectric.buildActivity(PermissionAccessibilityActivity.class, prompt).setup().get();
        assertEquals(ChooseFilterActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.paidFeatureButton).performClick();
        assertEquals(ChooseFilterActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidFilterLookup() throws Exception {
        PaidFilterActivity paid = Robolectric.buildActivity(PaidFilterActivity.class).setup().get();
        TextView status = paid.findViewById(R.id.statusText);
        // Whitespace-only input is treated as empty, so only the prompt text appears.
        paid.hostnameInput.setText("   ");
        paid.findViewById(R.id.paidFilterButton).performClick();
        assertEquals("Please enter your profile code", status.getText().toString());

        // The wait polls up to 100 times at 100 ms, about ten seconds, idling the main looper so
        // the posted response can update the status. StandIns is stopped in finally, so a
        // timed-out wait still shuts it down.
        stubs.StandIns.start();
        try {
            paid.hostnameInput.setText(" code42 ");
            paid.findViewById(R.id.paidFilterButton).performClick();
            for (int i = 0; i < 100 && !status.getText().toString().startsWith("Wrong"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            stubs.StandIns.stop();
        }
        assertTrue(status.getText().toString().startsWith("Wrong profile code"));
        // A rejected code leaves "ipa" unset and writes no "pdv".
        assertFalse(prefs.getBoolean("ipa", false));
        assertNull(SecurePrefs.getSecurePrefs(app).getString("pdv", null));

        // A hostname answer, as Volley hands it on, activates the account and sets Private DNS.
        Response.Listener<String> answer = new UpdateResponseListener(paid, "code42");
        answer.onResponse("custom-abc.fennetix.org\n");
        assertEquals("custom-abc.fennetix.org", SecurePrefs.getSecurePrefs(app).getString("pdv", null));
        assertEquals("code42", SecurePrefs.getSecurePrefs(app).getString("ac", null));
        assertTrue(prefs.getBoolean("ipa", false));
        // Success also sets "isFirstTime" to 1, primes the accessibility service with the
        // hostname, raises setDNS and opens the service's settings intent.
        assertEquals(1, prefs.getInt("isFirstTime", 0));
        assertEquals("custom-abc.fennetix.org", MyAccessibilityService.dotValue.get());
        assertTrue(MyAccessibilityService.setDNS.get());
        assertEquals(MyAccessibilityService.settingsIntent().getAction(), shadowOf(paid).getNextStartedActivity().getAction());
    }

    @Test
    public void freeFiltersInPrivateDnsAndVpnMode() {
        FreeFiltersActivity free = Robolectric.buildActivity(FreeFiltersActivity.class).setup().get();
        // "ipa" is set first so the click can be shown to clear it.
        prefs.edit().putBoolean("ipa", true).apply();
        // In the default mode, the primary button hands its hostname to the accessibility service
        // and opens that service's settings.
        free.findViewById(R.id.freeFilterPrimaryButton).performClick();
        assertEquals("family-filter-dns.filterly.example", MyAccessibilityService.dotValue.get());
        assertTrue(MyAccessibilityService.setDNS.get());
        assertEquals(MyAccessibilityService.settingsIntent().getAction(), shadowOf(free).getNextStartedActivity().getAction());
        assertEquals(1, prefs.getInt("isFirstTime", 0));
        assertFalse(prefs.getBoolean("ipa", true));

        // setDNS is cleared so the VPN branch can be shown not to raise it.
        MyAccessibilityService.setDNS.set(false);
        prefs.edit().putString("filtering_mode", "vpn").apply();
        // An old "ac" checks that choosing a free filter in "vpn" mode removes it while storing
        // the new "pdv".
        SecurePrefs.getSecurePrefs(app).edit().putString("ac", "old").apply();
        Intent consent = new Intent("consent");
        // A non-null prepare result makes the activity request consent with
        // startActivityForResult.
        ShadowVpnService.setPrepareResult(consent);
        free.findViewById(R.id.freeFilterSecondaryButton).performClick();
        assertFalse(MyAccessibilityService.setDNS.get());
        assertEquals("adult-filter-dns.filterly.example", SecurePrefs.getSecurePrefs(app).getString("pdv", null));
        assertNull(SecurePrefs.getSecurePrefs(app).getString("ac", null));
        ShadowActivity.IntentForResult prompt = shadowOf(free).getNextStartedActivityForResult();
        assertEquals("consent", prompt.intent.getAction());

        // Feeding RESULT_OK back simulates granted consent. MainVpnService starts, and
        // StatusActivity opens as a new task with the back stack cleared.
        shadowOf(free).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent status = shadowOf(free).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, status.getFlags());
    }
}
