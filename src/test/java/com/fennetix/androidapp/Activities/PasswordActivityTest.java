/*
 * Covers the password screen's two-step entry and its skip exit, plus the admin permission screen
 * that leads into it. The first PasswordActivity validates the input and relaunches itself with
 * "ic" and "pw" extras. That second instance compares the new entry with "pw", stores the
 * password, updates the plain prefs and opens StatusActivity. Results are read back from the
 * "prefs" file and the started intents.
 */
package com.fennetix.androidapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.solvinix.DnsGuidanceUtils;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    PasswordActivity open(Intent intent) {
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    /**
     * Types the password, presses submit and returns whatever status text the activity then shows,
     * so validation messages can be compared directly.
     */
    String submit(PasswordActivity activity, String password) {
        activity.passwordInput.setText(password);
        activity.findViewById(R.id.buttonSubmit).performClick();
        return activity.statusText.getText().toString();
    }

    @Test
    public void firstEntryChecksAndAsksToConfirm() {
        PasswordActivity activity = open(new Intent());
        // Empty input and a three-character input each stop at a message, so four characters is
        // the shortest accepted length.
        assertEquals("Please enter password", submit(activity, ""));
        assertEquals("Password should be atleas 4 characters long", submit(activity, "abc"));
        submit(activity, "abcd");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ic", false));
        // The typed password travels in "pw" so that the confirming instance has something to
        // compare against.
        assertEquals("abcd", next.getStringExtra("pw"));
    }

    @Test
    public void confirmStepLocksFromPaidFlag() {
        // With "ipa" set before launch, the confirm step turns "lku" on.
        prefs().edit().putBoolean("ipa", true).commit();
        Intent intent = new Intent().putExtra("ic", true).putExtra("pw", "abcd");
        PasswordActivity activity = open(intent);
        assertEquals("Passwords does not match", submit(activity, "abce"));
        // A mismatch stores nothing, so no PIN or password exists yet.
        assertFalse(DnsGuidanceUtils.hasPinOrPassword(prefs()));
        submit(activity, "abcd");
        // verifyPinCode is used rather than reading a key, so the assertion does not depend on how
        // the password is stored.
        assertTrue(DnsGuidanceUtils.verifyPinCode(prefs(), "abcd"));
        assertTrue(prefs().getBoolean("lku", false));
        assertEquals(1, prefs().getInt("isFirstTime", -1));
        assertEquals(StatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipUnlocks() {
        // "lku" starts true so the skip button can be shown to turn it off.
        prefs().edit().putBoolean("lku", true).commit();
        PasswordActivity activity = open(new Intent());
        activity.findViewById(R.id.skipButton).performClick();
        assertFalse(prefs().getBoolean("lku", true));
        assertEquals(1, prefs().getInt("isFirstTime", -1));
        assertEquals(StatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminScreenAsksForAdminThenMovesOn() {
        ActivityController<PermissionAdminActivity> controller = Robolectric.buildActivity(PermissionAdminActivity.class).setup();
        PermissionAdminActivity activity = controller.get();
        activity.findViewById(R.id.buttonGoToAdminSettings).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The request names this app's admin receiver as the component to activate.
        assertEquals(MyAdminReceiver.getComponentName(activity), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marking the admin active and then resuming simulates returning from the system dialog
        // with consent. The screen then opens PasswordActivity and finishes.
        shadowOf(dpm).setActiveAdmin(MyAdminReceiver.getComponentName(activity));
        controller.pause().resume();
        assertEquals(PasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
