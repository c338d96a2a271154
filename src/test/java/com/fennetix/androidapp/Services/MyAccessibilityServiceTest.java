/*
 * Feeds hand-built accessibility node trees to MyAccessibilityService.onAccessibilityEvent and
 * checks which nodes it clicks or types into, what it writes to the prefs file and which screen it
 * opens next. Trees are built with node, wrapped by send as the source of a
 * TYPE_WINDOW_STATE_CHANGED event, and searched through TextSearchShadow. The static flags that
 * arm an operation, setDNS, switchOff, deactivateMode and exemptUntil, are reset before each test
 * along with the cached secure prefs, and the service is set up again each time. The last tests
 * cover the admin receiver with lku set and the hostname copy receiver.
 */
package com.fennetix.androidapp.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fennetix.androidapp.Activities.GetStartedActivity;
import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.androidapp.Activities.VpnSwitchingActivity;
import com.fennetix.androidapp.vpn.MainVpnService;
import com.fennetix.v9.androidapp.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowToast;

import app.solvinix.SecurePrefs;

/** Node trees stand in for the Settings app's screens; the shadow below gives them text search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAccessibilityServiceTest.TextSearchShadow.class)
public class MyAccessibilityServiceTest {

    /**
     * Replaces findAccessibilityNodeInfosByText for every node in this class, so a search starts
     * at the real node and walks its whole subtree.
     */
    @Implements(AccessibilityNodeInfo.class)
    public static class TextSearchShadow extends ShadowAccessibilityNodeInfo {
        @RealObject AccessibilityNodeInfo self;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            collect(self, text.toLowerCase(), found);
            return found;
        }

        /**
         * Nodes with null text are skipped, but their children are still visited. An empty query
         * matches every node with non-null text, including the empty editable field.
         */
        static void collect(AccessibilityNodeInfo node, String text, List<AccessibilityNodeInfo> found) {
            if (node.getText() != null && node.getText().toString().toLowerCase().contains(text)) found.add(node);
            for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), text, found);
        }
    }

    Application app;
    SharedPreferences prefs;
    MyAccessibilityService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // These statics persist across tests in the same process, so every arming flag is cleared
        // before the service is built.
        MyAccessibilityService.setDNS.set(false);
        MyAccessibilityService.switchOff.set(false);
        MyAccessibilityService.deactivateMode = false;
        MyAccessibilityService.exemptUntil = 0L;
        SecurePrefs.prefsCache = null;
        service = Robolectric.setupService(MyAccessibilityService.class);
    }

    /**
     * Obtains an enabled node from the settings package with the given text and attaches it
     * through the shadow's addChild. A null parent makes it a root.
     */
    static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String text) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setEnabled(true);
        n.setPackageName("com.android.settings");
        if (parent != null) ((ShadowAccessibilityNodeInfo) Shadow.extract(parent)).addChild(n);
        return n;
    }

    /**
     * The root is set as the event source, so the service sees the whole tree of the window that
     * changed.
     */
    void send(AccessibilityNodeInfo root) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        service.onAccessibilityEvent(event);
    }

    /**
     * True once ACTION_CLICK has been performed on the node by any code path, and still true if
     * other actions followed.
     */
    static boolean clicked(AccessibilityNodeInfo n) {
        return ((ShadowAccessibilityNodeInfo) Shadow.extract(n)).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The Private DNS dialog: off, hostname option, its field, Save. */
    AccessibilityNodeInfo[] privateDnsDialog() {
        AccessibilityNodeInfo root = node(null, null);
        AccessibilityNodeInfo title = node(root, "Private DNS");
        AccessibilityNodeInfo off = node(root, "Off");
        AccessibilityNodeInfo hostOption = node(root, "Private DNS provider hostname");
        // Empty text plus editable marks this as the field the service types the hostname into.
        AccessibilityNodeInfo field = node(root, "");
        field.setEditable(true);
        AccessibilityNodeInfo cancel = node(root, "Cancel");
        AccessibilityNodeInfo save = node(root, "Save");
        // The tests rely on this index order: 0 root, 1 title, 2 Off, 3 hostname option, 4 field,
        // 5 Cancel, 6 Save.
        return new AccessibilityNodeInfo[]{root, title, off, hostOption, field, cancel, save};
    }

    @Test
    public void setsHostnameSavesAndCommitsPendingMode() {
        // Pending private_dns over vpn with setDNS armed is the same state the status screen's
        // Resume button leaves.
        prefs.edit().putString("pending_filtering_mode", "private_dns").putString("filtering_mode", "vpn").commit();
        MyAccessibilityService.dotValue.set("family-filter-dns.example.org");
        MyAccessibilityService.setDNS.set(true);
        AccessibilityNodeInfo[] d = privateDnsDialog();
        send(d[0]);
        // Three seconds of looper time runs any delayed steps between choosing the option, typing
        // the hostname and pressing Save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(clicked(d[3]));
        ShadowAccessibilityNodeInfo field = Shadow.extract(d[4]);
        // The first argument-carrying action on the field must be SET_TEXT with the dotValue
        // hostname.
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) field.getPerformedActionsWithArgs().get(0).first);
        assertEquals("family-filter-dns.example.org", field.getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        assertTrue(clicked(d[6]));
        assertFalse(MyAccessibilityService.setDNS.get());
        assertEquals("private_dns", prefs.getString("filtering_mode", null));
        assertNull(prefs.getString("pending_filtering_mode", null));
        assertEquals(StatusActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pauseSwitchesPrivateDnsOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pause mode is written at once, the VPN service is stopped, and wireless settings are
        // opened with an operation armed for the next Private DNS dialog.
        MyAccessibilityService.startPauseModeSwitch(activity, "paused_temp");
        assertEquals("paused_temp", prefs.getString("filtering_mode", null));
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        assertTrue(MyAccessibilityService.isAnyOpArmed());

        AccessibilityNodeInfo[] d = privateDnsDialog();
        // The window's own node matches "Private DNS" first and has no parent to click.
        d[0].setText("Private DNS");
        send(d[0]);
        // Pausing clicks Off and then Save, which disarms every operation and returns to the
        // status screen.
        assertTrue(clicked(d[2]));
        assertTrue(clicked(d[6]));
        assertFalse(MyAccessibilityService.isAnyOpArmed());
        assertEquals(StatusActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void vpnSwitchArmsOnlyWithServiceOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the service not enabled, the call returns false and arms nothing, yet still records
        // vpn as pending.
        assertFalse(MyAccessibilityService.startVpnModeSwitch(activity));
        assertEquals("vpn", prefs.getString("pending_filtering_mode", null));
        assertFalse(MyAccessibilityService.isAnyOpArmed());

        // Enabling the service means turning accessibility on and listing this app's package/class
        // component in the secure settings.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MyAccessibilityService.class.getName());
        assertTrue(MyAccessibilityService.startVpnModeSwitch(activity));
        AccessibilityNodeInfo[] d = privateDnsDialog();
        send(d[0]);
        // For a vpn switch the service turns Private DNS off and then opens VpnSwitchingActivity,
        // where VPN consent is asked.
        assertTrue(clicked(d[2]));
        assertEquals(VpnSwitchingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void guardedScreenSentAwayWhileLockedUnlessExempt() {
        // With lku set and no operation armed, the Private DNS dialog is cancelled, an unlock
        // toast is shown and the status screen opens.
        prefs.edit().putBoolean("lku", true).commit();
        AccessibilityNodeInfo[] d = privateDnsDialog();
        send(d[0]);
        assertTrue(clicked(d[5]));
        assertEquals("Unlock first", ShadowToast.getTextOfLatestToast());
        assertEquals(StatusActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The app's own page in the accessibility settings: its label, description and switch.
        AccessibilityNodeInfo page = node(null, null);
        node(page, app.getString(R.string.app_name));
        node(page, app.getString(R.string.accessibility_description));
        node(page, "On");
        send(page);
        assertEquals(StatusActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Inside the exemption window the same dialog is left alone: nothing is clicked and no
        // screen is started.
        MyAccessibilityService.openEnforcementExemptWindow();
        AccessibilityNodeInfo[] again = privateDnsDialog();
        send(again[0]);
        assertFalse(clicked(again[5]));
        assertNull(nextStarted());
    }

    @Test
    public void deactivateModeWipesPrefsAndRestarts() {
        prefs.edit().putBoolean("lku", true).putString("filtering_mode", "vpn").commit();
        // deactivateMode takes over from lku. Off is clicked instead of Cancel, every pref is
        // wiped, the flag is cleared, and GetStartedActivity opens in a cleared task.
        MyAccessibilityService.deactivateMode = true;
        AccessibilityNodeInfo[] d = privateDnsDialog();
        send(d[0]);
        assertTrue(clicked(d[2]));
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(MyAccessibilityService.deactivateMode);
        Intent intent = nextStarted();
        assertEquals(GetStartedActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void adminDeactivationResistedWhileLocked() throws Exception {
        prefs.edit().putBoolean("lku", true).commit();
        // onDisableRequested returns the warning text and opens Settings. The keyguard locks
        // asynchronously, so the loop polls up to 40 times at 50 ms, about two seconds.
        CharSequence warning = new MyAdminReceiver().onDisableRequested(app, new Intent());
        assertEquals("Please Unlock from the app first", warning.toString());
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        for (int i = 0; i < 40 && !keyguard.isKeyguardLocked(); i++) Thread.sleep(50);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void copyActionCopiesCachedHostnameThenClears() {
        // The cached hostname is copied, wireless settings open, and the clip is cleared later on.
        // Two minutes of looper time is enough for that clear to run.
        prefs.edit().putString("dot_hostname_cache", "family-filter-dns.example.org").commit();
        new CopyHostnameReceiver().onReceive(app, new Intent());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("family-filter-dns.example.org", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(clipboard.hasPrimaryClip());

        // Nothing cached or saved: the hostname the app armed for Private DNS.
        prefs.edit().remove("dot_hostname_cache").commit();
        // With no cached hostname, the hostname armed in dotValue is the one copied.
        MyAccessibilityService.dotValue.set("adult-filter-dns.filterly.example");
        new CopyHostnameReceiver().onReceive(app, new Intent());
        assertEquals("adult-filter-dns.filterly.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
