package com.fennetix.androidapp.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.fennetix.androidapp.Activities.GetStartedActivity;
import com.fennetix.androidapp.Activities.PermissionAccessibilityActivity;
import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.androidapp.Activities.VpnSwitchingActivity;
import com.fennetix.v9.androidapp.R;

import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;
import tasks.DelayedNodeTask;
import tasks.RepeatTasks;
import runnables.TaskHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives the system Settings screens through accessibility. While setDNS is armed it moves toward
 * the Private DNS page and sets dotValue. While switchOff is armed it switches Private DNS off. In
 * deactivateMode it switches Private DNS off and resets the app. Otherwise it sends the user away
 * from guarded screens while "lku" is true.
 */
public class MyAccessibilityService extends AccessibilityService {
    public final String[] settingsPackageNames = new String[]{"com.android.settings", "com.samsung.accessibility"};
    public static final AtomicBoolean setDNS = new AtomicBoolean(false);
    public static boolean deactivateMode = false;
    public static final AtomicReference<String> dotValue = new AtomicReference<>("family-filter-dns.fennetix.org");
    public static Class<?> classToOpen = null;
    /** Armed switching Private DNS off; once saved, switchOffTarget is opened. */
    public static final AtomicBoolean switchOff = new AtomicBoolean(false);
    public static Class<?> switchOffTarget = StatusActivity.class;
    public static volatile long exemptUntil = 0L;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public List<AccessibilityNodeInfo> nodeBuffer = new ArrayList<>();
    public SharedPreferences prefs;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Text lookups search only the subtree of the node that raised the event.
        AccessibilityNodeInfo root = event.getSource();

        if (root == null)
            return;

        Log.e("XXXXXXXXXXX", "" + root.getPackageName().toString());
        if (setDNS.get()) {
            // Settings variants label this entry differently; the second label is tried only when
            // the first is absent.
            if (!clickParentByText("More connection settings", root))
                clickParentByText("VPN, Private DNS", root);

            clickParentByText("Private DNS", root);
            // Both tasks run on the main looper, and the 1000 ms and 3000 ms delays order the node
            // task before the follow-up task.
            mainHandler.postDelayed(new DelayedNodeTask(this, root), 1000);
            mainHandler.postDelayed(TaskHolder.followUpTask, 3000);
        } else {
            String appName = getApplicationContext().getString(R.string.app_name);
            if (switchOff.get()) {
                if (switchPrivateDnsOff(root)) {
                    switchOff.set(false);
                    Intent intent = new Intent(this, switchOffTarget);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return;
            }
            if (deactivateMode) {
                // Only a tap on "save" ends deactivate mode. It then wipes every "prefs" entry and
                // restarts at GetStartedActivity with the task stack cleared. Until then the mode
                // stays on for later events.
                if (switchPrivateDnsOff(root)) {
                    deactivateMode = false;
                    getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
                    Intent intent = new Intent(this, GetStartedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                // Posted on every event in deactivate mode, whether or not "save" was tapped.
                mainHandler.postDelayed(RepeatTasks.repeatTask, 3000);
                return;
            }
            // A window needs all three texts to match; any one alone is not enough.
            if (hasNodeWithText(appName, root) &&
                    hasNodeWithText("Deactivate", root) &&
                    hasNodeWithText("Lock the screen", root)) {
                // A missing "lku" key counts as false, so nothing is blocked.
                if (prefs.getBoolean("lku", false) && !isEnforcementExempt()) {
                    clickByText("Cancel", root);
                    Toast.makeText(this, "Unlock first", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, StatusActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else if (hasNodeWithText("Private DNS", root) && hasNodeWithText("Private DNS provider hostname", root)) {
                if (prefs.getBoolean("lku", false) && !isEnforcementExempt()) {
                    clickByText("Cancel", root);
                    Toast.makeText(this, "Unlock first", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, StatusActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            } else if (hasNodeWithText(appName, root) &&
                    hasNodeWithText("When done come back to the app.", root) &&
                    hasNodeWithText("On", root)) {
                // Unlike the two branches above, nothing is cancelled here; the user is only sent
                // to StatusActivity.
                if (prefs.getBoolean("lku", false) && !isEnforcementExempt()) {
                    Intent intent = new Intent(this, StatusActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    Toast.makeText(this, "Unlock first", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }


    /**
     * findAccessibilityNodeInfosByText matches case-insensitive substrings, so "off" or "on" can
     * hit other labels. Only the first match is tapped, and only if it is enabled. nodeBuffer is
     * shared and is overwritten by the next call.
     */
    public final boolean clickByText(String text, AccessibilityNodeInfo root) {
        nodeBuffer.clear();

        nodeBuffer.addAll(root.findAccessibilityNodeInfosByText(text));
        if (nodeBuffer.size() > 0 && nodeBuffer.get(0).isEnabled()) {
            nodeBuffer.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
            return true;
        }
        return false;

    }

    /**
     * Clicks the parent of the first match, not the match itself; a match with no parent gets no
     * click. Returns true whenever a match exists, whatever the click result.
     */
    public final boolean clickParentByText(String text, AccessibilityNodeInfo root) {
        nodeBuffer.clear();

        nodeBuffer.addAll(root.findAccessibilityNodeInfosByText(text));
        AccessibilityNodeInfo parent = nodeBuffer.size() > 0 ? nodeBuffer.get(0).getParent() : null;
        if (parent != null)
            parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);

        return nodeBuffer.size() > 0;

    }

    /** Moves toward the Private DNS page, chooses "off" and taps "save"; true once "save" was tapped. */
    public final boolean switchPrivateDnsOff(AccessibilityNodeInfo root) {
        if (!clickParentByText("More connection settings", root))
            clickParentByText("VPN, Private DNS", root);

        clickParentByText("Private DNS", root);
        clickByText("off", root);
        return clickByText("save", root);
    }

    public final boolean hasNodeWithText(String text, AccessibilityNodeInfo root) {
        return root.findAccessibilityNodeInfosByText(text).size() != 0;
    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Each flag is added to the ones before it.
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY;
        info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.notificationTimeout = 100;
        // Events arrive only from these two packages, at most one per 100 ms for each event type.
        info.packageNames = settingsPackageNames;
        this.setServiceInfo(info);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        TaskHolder.context = this;
        RepeatTasks.context = this;
        if (DnsGuidanceUtils.isAccessibilityServiceEnabled(this)) {
            if (MyAccessibilityService.classToOpen != null) {
                PermissionAccessibilityActivity.skipNextRedirect = true;
                Intent intent = new Intent(this,MyAccessibilityService.classToOpen);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        else {
            Toast.makeText(this,"Please enable and disable the service again.", Toast.LENGTH_LONG).show();
        }

        // onAccessibilityEvent reads prefs, so it has to be assigned here.
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** The system screen that holds Private DNS. */
    public static Intent settingsIntent() {
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    public static void openSettings(Context context) {
        openSettings(context, true);
    }

    /** Opens settingsIntent() in a new task; with the service off, guidance shows the hostname to set. */
    public static void openSettings(Context context, boolean guidance) {
        Intent intent = settingsIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("MyAccessibilityService", "No settings screen: " + e.getMessage());
        }
        if (guidance && !DnsGuidanceUtils.isAccessibilityServiceEnabled(context)) {
            boolean locked = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("lku", false);
            DnsGuidanceUtils.showManualDnsGuidance(context, "set", dotValue.get(), null, locked, false);
        }
    }

    /** Settings.Global "private_dns_mode", null if unreadable. */
    public static String readPrivateDnsMode(Context context) {
        try {
            return Settings.Global.getString(context.getContentResolver(), "private_dns_mode");
        } catch (Exception e) {
            return null;
        }
    }

    /** Requests VPN mode and switches Private DNS off; VpnSwitchingActivity then commits or rolls back. */
    public static boolean startVpnModeSwitch(Activity activity) {
        new DnsFallbackManager(activity).requestModeSwitch("vpn");
        if (!DnsGuidanceUtils.isAccessibilityServiceEnabled(activity)) {
            openSettings(activity, false);
            return false;
        }
        switchOffTarget = VpnSwitchingActivity.class;
        switchOff.set(true);
        openSettings(activity, false);
        return true;
    }

    /** Stores the pause mode, stops the VPN fallback and switches Private DNS off. */
    public static void startPauseModeSwitch(Activity activity, String mode) {
        DnsFallbackManager manager = new DnsFallbackManager(activity);
        manager.prefs.edit().putString("filtering_mode", mode).apply();
        manager.stopVpnFallback();
        switchOffTarget = StatusActivity.class;
        switchOff.set(true);
        openSettings(activity, false);
    }

    /** After a correct passcode the lock is not enforced for one minute. */
    public static void openEnforcementExemptWindow() {
        exemptUntil = SystemClock.elapsedRealtime() + 60_000L;
    }

    public static boolean isEnforcementExempt() {
        return SystemClock.elapsedRealtime() < exemptUntil;
    }

    public static boolean isAnyOpArmed() {
        return setDNS.get() || switchOff.get() || deactivateMode;
    }
}
