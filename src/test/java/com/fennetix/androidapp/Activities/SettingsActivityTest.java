/*
 * Tests SettingsActivity's buttons, labels and dialogs, from paid gating and lock state through
 * certificate download, update checks and installing the update. Each test starts StandIns and
 * builds a fresh resumed activity. Changes to prefs or system state only reach the labels after
 * resume(), which pauses and resumes the activity. Downloads finish asynchronously, so await polls
 * a condition while idling the main looper. Update replies are fed straight into
 * UpdateResponseListener with a recording callback, so version handling can be checked from chosen
 * JSON.
 */
package com.fennetix.androidapp.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.Services.MyAdminReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.passcode.PasscodeDialog;
import app.passcode.PasscodeDialogTest;
import app.solvinix.SecurePrefs;
import app.solvinix.UpdateCallback;
import app.ui.listeners.UpdateResponseListener;
import okhttp3.OkHttpClient;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    Application app;
    SharedPreferences prefs;
    ActivityController<SettingsActivity> controller;
    SettingsActivity a;

    @Before
    public void setUp() {
        // StandIns is started before every test but stopped only once after the class. The
        // secure-prefs cache is dropped so each test's application gets its own encrypted store.
        StandIns.start();
        SecurePrefs.prefsCache = null;
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        a = controller.get();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    void paid() {
        prefs.edit().putBoolean("ipa", true).apply();
    }

    /**
     * Sets up the two conditions the lock and "Disable" labels depend on: this app's accessibility
     * service enabled and its admin receiver active.
     */
    void accessibilityAndAdminOn() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MyAccessibilityService.class.getName());
        shadowOf(dpm()).setActiveAdmin(MyAdminReceiver.getComponentName(app));
    }

    DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    void resume() {
        controller.pause().resume();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Idling after the click lets posted work run. The result is null when nothing was started,
     * which is how gated buttons show they stayed put.
     */
    Intent click(Button button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return text(dialog.findViewById(android.R.id.message));
    }

    /**
     * Polls up to 400 times at 50 ms, about twenty seconds, idling the main looper each round so
     * results posted from background work are applied. The assignment in the loop condition keeps
     * the last answer for the final assert.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok);
    }

    @Test
    public void labelsFollowPaidLockAndPinState() {
        assertTrue(text(a.findViewById(R.id.versionName)).startsWith("Version "));
        assertEquals("Enable Accessibility (Paid)", text(a.accessibilityButton));
        assertEquals("Enable Admin (Paid)", text(a.adminButton));
        assertEquals("Filtering Mode (Paid)", text(a.filteringModeButton));
        assertEquals("Set Password (Paid)", text(a.passwordButton));
        assertEquals("Lock", text(a.lockButton));

        // Paid status drops the "(Paid)" suffixes after resume, but the password label stays "Set
        // Password" while no "pw" is stored.
        paid();
        prefs.edit().putBoolean("lku", true).apply();
        resume();
        assertEquals("Enable Accessibility", text(a.accessibilityButton));
        assertEquals("Enable Admin", text(a.adminButton));
        assertEquals("Filtering Mode", text(a.filteringModeButton));
        assertEquals("Set Password", text(a.passwordButton));
        // "lku" alone is not enough while accessibility and admin are off.
        assertEquals("Lock", text(a.lockButton));

        accessibilityAndAdminOn();
        // A stored "pw" makes the label "Change Password". "Unlock" needs "lku" together with
        // accessibility and admin both on.
        prefs.edit().putString("pw", "1234").apply();
        resume();
        assertEquals("Disable Accessibility", text(a.accessibilityButton));
        assertEquals("Disable Admin", text(a.adminButton));
        assertEquals("Change Password", text(a.passwordButton));
        assertEquals("Unlock", text(a.lockButton));
    }

    @Test
    public void paidButtonsShowTheNoticeWhileUnpaid() {
        // While "ipa" is unset, each paid button starts nothing and shows a dialog mentioning paid
        // instead.
        for (Button button : new Button[]{a.adminButton, a.lockButton, a.passwordButton, a.filteringModeButton,
                a.accessibilityButton}) {
            assertEquals(null, click(button));
            assertTrue(dialogMessage().contains("paid"));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void buttonsOpenTheirScreens() {
        paid();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, click(a.adminButton).getAction());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, click(a.accessibilityButton).getAction());
        assertEquals(FilteringModeActivity.class.getName(), click(a.filteringModeButton).getComponent().getClassName());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, click(a.certificateSaveButton).getAction());
        assertEquals("https://shieldnet.example/blocked", click(a.blockPageButton).getDataString());
        assertEquals(DiagnosticsActivity.class.getName(), click(a.findViewById(R.id.diagnostics)).getComponent().getClassName());
        // Lock while accessibility is off: the accessibility prompt, which then opens the admin screen.
        Intent lock = click(a.lockButton);
        assertEquals(PermissionAccessibilityActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(PermissionAdminActivity.class, lock.getSerializableExtra("activity"));

        click(a.passwordButton);
        PasscodeDialog keypad = (PasscodeDialog) ShadowDialog.getLatestDialog();
        // The keypad starts at stage 0 when no password exists. After a set and a confirm,
        // reopening it starts at stage 3 instead.
        assertEquals(0, keypad.stage);
        // Set and confirmed: the label follows while Settings stays open.
        PasscodeDialogTest.enter(keypad, "1234");
        PasscodeDialogTest.enter(keypad, "1234");
        assertEquals("Change Password", text(a.passwordButton));
        click(a.passwordButton);
        assertEquals(3, ((PasscodeDialog) ShadowDialog.getLatestDialog()).stage);

        // Both log names are created as directories, and reset must still remove them.
        File logDir = new File(a.getFilesDir(), "logs");
        logDir.mkdirs();
        File[] logs = {new File(logDir, "fennetix.log"), new File(logDir, "fennetix.log.1")};
        for (File log : logs) assertTrue(log.mkdir() || log.exists());
        click(a.resetButton);
        for (File log : logs) assertFalse(log.exists());
    }

    @Test
    public void lockedAppRefusesUpdateAndRemoveUntilUnlocked() {
        paid();
        accessibilityAndAdminOn();
        prefs.edit().putBoolean("lku", true).apply();
        // With "lku", accessibility and admin all on, update shows an "Unlock first" toast and no
        // dialog, and remove shows no confirmation.
        resume();
        click(a.updateButton);
        assertEquals("Unlock first", ShadowToast.getTextOfLatestToast());
        assertFalse(a.updateDialog.isShowing());
        click(a.removeButton);
        assertFalse(a.confirmDialog.isShowing());

        // The lock button now clears "lku", and both dialogs open again. The neutral button closes
        // the update dialog.
        click(a.lockButton);
        assertFalse(prefs.getBoolean("lku", true));
        assertEquals("Lock", text(a.lockButton));
        click(a.updateButton);
        assertTrue(a.updateDialog.isShowing());
        a.updateDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.updateDialog.isShowing());
        click(a.removeButton);
        assertTrue(a.confirmDialog.isShowing());
    }

    @Test
    public void removeClearsTheFilterAndUninstallDropsTheAdmin() {
        accessibilityAndAdminOn();
        // The hostname is seeded in both stores, so the confirmed removal can be seen clearing the
        // encrypted "pdv" and "ac" and the plain cache.
        SecurePrefs.getSecurePrefs(app).edit().putString("pdv", "family-filter-dns.fennetix.org").putString("ac", "A1").apply();
        prefs.edit().putString("dot_hostname_cache", "family-filter-dns.fennetix.org").apply();
        click(a.removeButton);
        a.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SecurePrefs.getSecurePrefs(app).contains("pdv"));
        assertFalse(SecurePrefs.getSecurePrefs(app).contains("ac"));
        assertFalse(prefs.contains("dot_hostname_cache"));
        assertTrue(MyAccessibilityService.deactivateMode);
        // deactivateMode is a static on the service, so it is cleared here to keep later tests
        // from inheriting it.
        MyAccessibilityService.deactivateMode = false;
        assertEquals(MyAccessibilityService.settingsIntent().getAction(), shadowOf(a).getNextStartedActivity().getAction());

        click(a.updateButton);
        // The negative button deactivates the admin receiver and then asks the system to uninstall
        // this package.
        a.updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm().isAdminActive(MyAdminReceiver.getComponentName(app)));
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void certificateIsSavedToDownloads() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first row Robolectric's resolver inserts gets id 1.
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        // The button stays disabled and reads "Downloading…" until the download ends. The bytes
        // written to the registered Downloads row must then parse as an X.509 certificate.
        click(a.certificateButton);
        assertFalse(a.certificateButton.isEnabled());
        assertEquals("Downloading…", text(a.certificateButton));
        await(() -> a.certificateButton.isEnabled());
        assertEquals("Certificate", text(a.certificateButton));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Certificate saved to Downloads"));
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(saved.toByteArray()));
    }

    @Test
    public void certificateFailureResetsTheButton() throws Exception {
        // A resolver that always throws makes the download fail without touching the network, so
        // the failure path can be shown re-enabling the button.
        a.httpClient = new OkHttpClient.Builder().dns(host -> {
            throw new UnknownHostException(host);
        }).build();
        click(a.certificateButton);
        await(() -> a.certificateButton.isEnabled());
        assertEquals("Certificate", text(a.certificateButton));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Certificate download failed"));
    }

    /**
     * Records callback outcomes in call order, so one list shows the result of several replies.
     */
    final List<String> results = new ArrayList<>();
    final UpdateCallback recorder = new UpdateCallback() {
        public void onUpdateAvailable() { results.add("available"); }
        public void onNoUpdate() { results.add("none"); }
        public void onCheckFailed() { results.add("failed"); }
    };

    /**
     * Builds the JSON the listener reads: an "android" object with "version", plus "path" and
     * "sha256" only when a path is given.
     */
    void answer(String version, String path, String sha256) {
        new UpdateResponseListener(recorder, a).onResponse("{\"android\":{\"version\":\"" + version + "\""
                + (path == null ? "" : ",\"path\":\"" + path + "\",\"sha256\":\"" + sha256 + "\"") + "}}");
    }

    @Test
    public void updateCheckComparesVersions() {
        // 9.3 gives "none" while 9.25.1 gives "available", so version parts compare as numbers (3
        // is less than 25), not as text. A non-numeric "9.x" also gives "none". A reply with no
        // path fails, as does non-JSON, and neither opens a dialog.
        answer("9.25", "x", "");
        answer("9.3", "x", "");
        answer("9.x", "x", "");
        answer("9.26", null, null);
        new UpdateResponseListener(recorder, a).onResponse("not json");
        assertEquals(List.of("none", "none", "none", "failed", "failed"), results);
        assertEquals(null, ShadowDialog.getLatestDialog());
        answer("9.25.1", "x", "");
        assertEquals("available", results.get(5));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Writes a small file named for version 9.26 into a temporary directory and hands it to
     * StandIns.release. The file is returned so the downloaded copy can be compared byte for byte.
     */
    File release() throws Exception {
        File dir = Files.createTempDirectory("release").toFile();
        File apk = new File(dir, "app-9.26.apk");
        Files.write(apk.toPath(), "stand-in apk 9.26".getBytes("US-ASCII"));
        StandIns.release(dir, "9.26");
        return apk;
    }

    @Test
    public void updateIsFetchedCheckedAndHandedToTheInstaller() throws Exception {
        File apk = release();
        click(a.updateButton);
        a.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button runs a check, and the wait lasts until the latest dialog is the one
        // holding btn_update.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_update).performClick();
        // Cancel is disabled while the download runs.
        assertFalse(dialog.findViewById(R.id.btn_cancel).isEnabled());
        Intent[] install = new Intent[1];
        // A lambda cannot assign a local, so the started intent goes through a one-element array.
        // It must be an ACTION_VIEW of the package-archive type, served from the app's
        // file-provider authority.
        await(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.fennetix.androidapp.fileprovider", install[0].getData().getAuthority());
        assertFalse(dialog.isShowing());
        // The download lands at files/Update/update.apk and must equal the release byte for byte.
        File downloaded = new File(a.getFilesDir(), "Update/update.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void downloadWithAWrongChecksumIsRefused() throws Exception {
        release();
        // A two-byte hex digest can never equal the file's SHA-256. The download is therefore
        // refused: the button re-enables, the dialog stays open, no file is kept and no installer
        // starts.
        answer("9.26", "https://shieldnet.example/download/app-9.26.apk", "00ff");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button update = dialog.findViewById(R.id.btn_update);
        update.performClick();
        await(update::isEnabled);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Integrity check failed"));
        assertTrue(dialog.isShowing());
        assertFalse(new File(a.getFilesDir(), "Update/update.apk").exists());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
