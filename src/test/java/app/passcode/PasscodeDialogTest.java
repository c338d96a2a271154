/*
 * Robolectric tests for the passcode dialog and the port-blocked screen. A dialog is opened at a
 * stage (0 set, 1 confirm, 2 verify, 3 remove) and digits are clicked through its keypad. Outcomes
 * are read from the title text, the stage, the shared "prefs" file and the collected listener
 * results. Timed behaviour such as dismissal and the lockout countdown is driven by advancing the
 * main looper's clock.
 */
package app.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennetix.androidapp.Activities.GetStartedActivity;
import com.fennetix.androidapp.Activities.PortBlockedActivity;
import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAccessibilityService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.bindings.PasscodeViews;
import app.solvinix.DnsGuidanceUtils;

@RunWith(RobolectricTestRunner.class)
public class PasscodeDialogTest {
    SharedPreferences prefs;
    Activity activity;
    /**
     * Every listener callback is appended here in order, so tests check both how many outcomes
     * fired and their values.
     */
    final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        // The same preferences file is passed to DnsGuidanceUtils, so the stored passcode and
        // attempt count are visible to the checks.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Setting stage before show picks the mode the dialog opens in.
     */
    PasscodeDialog open(int stage) {
        PasscodeDialog dialog = new PasscodeDialog(activity);
        dialog.stage = stage;
        dialog.listener = results::add;
        dialog.show();
        return dialog;
    }

    public static void enter(PasscodeDialog dialog, String digits) {
        PasscodeViews v = dialog.views;
        TextView[] keys = {v.digitZero, v.digitOne, v.digitTwo, v.digitThree, v.digitFour,
                v.digitFive, v.digitSix, v.digitSeven, v.digitEight, v.digitNine};
        // Each digit indexes the key array, so '3' clicks digitThree; a non-digit character would
        // fall outside the array and throw.
        for (char c : digits.toCharArray()) keys[c - '0'].performClick();
        v.doneButton.performClick();
    }

    static void idle(long millis) {
        // Runs main-looper tasks that fall due within the given simulated time, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 s, draining the main looper each round
        // so results posted from background threads arrive; a condition still false after that
        // fails the assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void setConfirmVerifyRemove() {
        PasscodeDialog dialog = open(0);
        assertEquals("Set a passcode", dialog.views.titleText.getText().toString());
        enter(dialog, "1234");
        assertEquals(1, dialog.stage);
        assertEquals("Confirm your passcode", dialog.views.titleText.getText().toString());
        // A mismatched confirmation stays at stage 1, clears the entry and stores nothing.
        enter(dialog, "1235");
        assertEquals(1, dialog.stage);
        assertEquals("", dialog.enteredPasscode);
        assertFalse(DnsGuidanceUtils.hasPinOrPassword(prefs));
        enter(dialog, "1234");
        // 250 ms of looper time passes before the stored code and the closed dialog are checked.
        idle(250);
        assertTrue(DnsGuidanceUtils.verifyPinCode(prefs, "1234"));
        assertFalse(dialog.isShowing());

        dialog = open(2);
        enter(dialog, "1234");
        idle(250);
        assertFalse(dialog.isShowing());

        dialog = open(3);
        enter(dialog, "1234");
        idle(250);
        assertFalse(DnsGuidanceUtils.hasPinOrPassword(prefs));
        // Set, verify and remove each reported true once; the failed confirmation reported
        // nothing.
        assertEquals(List.of(true, true, true), results);
    }

    @Test
    public void fiveFailuresLockAndReopeningResumes() {
        DnsGuidanceUtils.storePinCode(prefs, "1234");
        PasscodeDialog dialog = open(2);
        // Five wrong entries in a row lock the dialog, and the title shows a 30-second countdown.
        for (int i = 0; i < 5; i++) enter(dialog, "9999");
        assertTrue(dialog.locked);
        assertEquals("Too many attempts — 30s", dialog.views.titleText.getText().toString());
        enter(dialog, "1234");
        // Entries are ignored while locked, so even the right code reports nothing.
        assertTrue(results.isEmpty());
        // After 10.5 s the countdown reads 20 s, driven by the looper clock.
        idle(10_500);
        assertEquals("Too many attempts — 20s", dialog.views.titleText.getText().toString());
        dialog.dismiss();

        // A fresh dialog is still locked, so the lock outlives the dialog instance; 31 s later it
        // ends, the title resets and the stored "pin_attempts" count is removed.
        dialog = open(2);
        assertTrue(dialog.locked);
        assertTrue(dialog.views.titleText.getText().toString().startsWith("Too many attempts"));
        idle(31_000);
        assertFalse(dialog.locked);
        assertEquals("Enter your passcode", dialog.views.titleText.getText().toString());
        assertFalse(prefs.contains("pin_attempts"));
        dialog.enteredPasscode = "";
        enter(dialog, "1234");
        assertEquals(List.of(true), results);
    }

    @Test
    public void adminKeyEmptyRefusedAccepted() throws Exception {
        // StandIns supplies the key that counts as correct; it is stopped in finally so a failed
        // assertion does not leave it running.
        stubs.StandIns.start();
        try {
            DnsGuidanceUtils.storePinCode(prefs, "1234");
            PasscodeDialog dialog = open(2);
            dialog.views.adminButton.performClick();
            Dialog keyDialog = ShadowDialog.getLatestDialog();
            assertTrue(keyDialog.isShowing());
            EditText input = keyDialog.findViewById(R.id.edit_key);
            View confirm = keyDialog.findViewById(R.id.btn_confirm);

            // An empty key is refused at once, with no waiting, while a wrong key is checked
            // asynchronously and needs the polling below.
            confirm.performClick();
            assertEquals("Please enter passcode", input.getError().toString());
            input.setError(null);

            input.setText("not-the-key");
            confirm.performClick();
            await(() -> input.getError() != null);
            assertEquals("Wrong admin key", input.getError().toString());
            // A wrong key leaves the stored passcode hash in place.
            assertTrue(prefs.contains("pinCode_hash"));

            input.setText(stubs.StandIns.adminKey);
            confirm.performClick();
            // The right key closes both dialogs, clears every preference and starts
            // GetStartedActivity.
            await(() -> !keyDialog.isShowing());
            assertFalse(dialog.isShowing());
            assertTrue(prefs.getAll().isEmpty());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            stubs.StandIns.stop();
        }
    }

    @Test
    public void portBlockedButtons() {
        PortBlockedActivity screen = Robolectric.buildActivity(PortBlockedActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.buttonTurnOffVpn).getVisibility());
        screen.findViewById(R.id.buttonCancel).performClick();
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(notice.getText().toString().startsWith("VPN mode requires a paid"));
        // Without a stored passcode the turn-off button is hidden, and Cancel only shows a notice
        // about paid VPN mode while the screen stays open.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.buttonOpenVpnSettings).performClick();
        assertEquals("paused_temp", prefs.getString("filtering_mode", null));
        assertTrue(screen.isFinishing());

        DnsGuidanceUtils.storePinCode(prefs, "1234");
        screen = Robolectric.buildActivity(PortBlockedActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonTurnOffVpn).getVisibility());
        // With a passcode the button appears; it asks for the code, then sets paused_manual,
        // exempts enforcement and closes the screen.
        screen.findViewById(R.id.buttonTurnOffVpn).performClick();
        enter((PasscodeDialog) ShadowDialog.getLatestDialog(), "1234");
        assertEquals("paused_manual", prefs.getString("filtering_mode", null));
        assertTrue(MyAccessibilityService.isEnforcementExempt());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(PortBlockedActivity.class).setup().get();
        screen.findViewById(R.id.buttonExit).performClick();
        Uri page = shadowOf(screen).getNextStartedActivity().getData();
        // Exit starts an activity for a support page; only the URI path is checked.
        assertEquals("/support/mobile/android-filtering-mode", page.getPath());
    }
}
