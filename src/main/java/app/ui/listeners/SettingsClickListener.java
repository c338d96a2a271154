/*
 * Routes every settings-screen button through one onClick, which reads the paid flag and the lock
 * flag fresh on each tap so the checks follow the latest state. Most kinds either open a system or
 * app screen or show a dialog the activity has already built. Kind 7 downloads the block-page
 * certificate on a new thread, and kind 2 goes through PasscodeDialog via showPasscode. Kinds 1
 * and 2 refresh the screen by calling the activity's onResume.
 */
package app.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fennetix.androidapp.Activities.DiagnosticsActivity;
import com.fennetix.androidapp.Activities.FilteringModeActivity;
import com.fennetix.androidapp.Activities.PermissionAdminActivity;
import com.fennetix.androidapp.Activities.SettingsActivity;

import java.io.File;
import java.io.IOException;

import app.passcode.PasscodeDialog;
import app.solvinix.AppLogger;
import app.solvinix.DnsGuidanceUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The twelve buttons of the settings screen, told apart by kind. Paid features show the
 * "Paid Feature" notice while the paid flag "ipa" is unset; update and remove only toast while the
 * app is locked ("lku").
 */
public final class SettingsClickListener implements View.OnClickListener {

    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * A plain informational dialog; the OK button has no listener and only closes it.
     */
    public final void showPaidNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Paid Feature");
        builder.setMessage("This feature requires a paid Filterly account. Activate your profile code to unlock this feature.");
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    @Override
    public final void onClick(View view) {
        boolean paid = DnsGuidanceUtils.isIpaFlagSet(activity);
        // Defaults to false, so a missing lku means unlocked.
        boolean locked = activity.prefs.getBoolean("lku", false);
        switch (kind) {
            case 0:
                // An already active device admin opens its settings even without the paid flag.
                if (!paid && !DnsGuidanceUtils.isDeviceAdminActive(activity)) {
                    showPaidNotice();
                } else {
                    DnsGuidanceUtils.openDeviceAdminSettings(activity);
                }
                return;
            case 1:
                // The screen is already behind the passcode, so unlocking needs no further check.
                if (activity.unlocked) {
                    activity.prefs.edit().putBoolean("lku", false).apply();
                } else if (!paid) {
                    showPaidNotice();
                } else {
                    // Admin first, then the password screen, which sets "lku".
                    DnsGuidanceUtils.openAccessibilityOrRequest(activity, PermissionAdminActivity.class);
                }
                // Called in every branch, so the labels reflect lku as soon as the unlock happens.
                activity.onResume();
                return;
            case 2:
                // An existing PIN or password goes to stage 3 whatever the paid flag; only setting
                // a new one needs it.
                if (DnsGuidanceUtils.hasPinOrPassword(activity.prefs)) {
                    showPasscode(3);
                } else if (paid) {
                    showPasscode(0);
                } else {
                    showPaidNotice();
                }
                return;
            case 3:
                if (locked) {
                    Toast.makeText(activity, "Unlock first", Toast.LENGTH_SHORT).show();
                } else {
                    // Both dialogs are built by the activity; this only shows them.
                    activity.updateDialog.show();
                }
                return;
            case 4:
                if (locked) {
                    Toast.makeText(activity, "Unlock first", Toast.LENGTH_SHORT).show();
                } else {
                    activity.confirmDialog.show();
                }
                return;
            case 5:
                // The saved certificate is installed from the security settings.
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                return;
            case 6:
                if (paid) {
                    activity.startActivity(new Intent(activity, FilteringModeActivity.class));
                } else {
                    showPaidNotice();
                }
                return;
            case 7:
                {
                    // The button is disabled before the thread starts, so repeated taps do not
                    // start parallel downloads.
                    activity.certificateButton.setEnabled(false);
                    activity.certificateButton.setText("Downloading…");
                    Request request = new Request.Builder()
                            .url("https://shieldnet.example/download/ExampleCo-BlockPage-CA.crt").build();
                    new Thread(() -> {
                        try (Response response = activity.httpClient.newCall(request).execute()) {
                            // A non-2xx reply is turned into an IOException so it takes the same
                            // failure path as a network error.
                            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                            // Runs on the worker thread; the button is reset here only on failure.
                            activity.saveCertificate(response.body().bytes());
                        } catch (Exception e) {
                            AppLogger.errorWithCause("Settings", "Certificate download failed", e);
                            activity.runOnUiThread(() -> {
                                SettingsActivity.resetCertificateButton(activity);
                                Toast.makeText(activity, "Certificate download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            });
                        }
                    }).start();
                    return;
                }
            case 8:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shieldnet.example/blocked")));
                return;
            case 9:
                activity.startActivity(new Intent(activity, DiagnosticsActivity.class));
                return;
            case 10:
                {
                    // The log and the one rotated copy that SplashActivity keeps.
                    File logDir = new File(activity.getFilesDir(), "logs");
                    // delete returns false for a missing file and the result is ignored, so the
                    // toast shows whether or not any log existed.
                    new File(logDir, "fennetix.log").delete();
                    new File(logDir, "fennetix.log.1").delete();
                    Toast.makeText(activity, "Diagnostics log reset", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                // Kind 11 opens the accessibility settings when the service is already on, even
                // without the paid flag.
                if (DnsGuidanceUtils.isAccessibilityServiceEnabled(activity) || paid) {
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } else {
                    showPaidNotice();
                }
                return;
        }
    }

    /** Stage 0 sets a new PIN, stage 3 releases the stored one. */
    public final void showPasscode(int stage) {
        // Each call builds a new dialog; stage and listener are set before show.
        PasscodeDialog dialog = new PasscodeDialog(activity);
        dialog.stage = stage;
        // The labels are set in onResume, as kind 1 refreshes them.
        dialog.listener = confirmed -> activity.onResume();
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        dialog.show();
    }
}
