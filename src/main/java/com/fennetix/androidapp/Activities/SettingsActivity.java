/*
 * Settings hub. onCreate fills in the version label, binds twelve buttons to SettingsClickListener
 * codes 0 to 11, and builds two confirmation dialogs without showing them. Each onResume
 * recomputes the lock state from accessibility, device admin and the "lku" preference. It also
 * relabels the buttons, adding a "(Paid)" suffix when DnsGuidanceUtils.isIpaFlagSet is false.
 * saveCertificate writes the given bytes to the public Downloads folder, through MediaStore or a
 * direct file, and hands the resulting Uri to the UI thread. Back opens a fresh StatusActivity
 * task.
 */
package com.fennetix.androidapp.Activities;

import androidx.appcompat.app.AlertDialog;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import com.fennetix.androidapp.R;

import callbacks.CertificateSavedRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.ui.listeners.DialogCloseListener;
import app.ui.listeners.SettingsClickListener;
import app.ui.listeners.SettingsDialogListener;

import app.base.BaseClickActivity;

import app.solvinix.AppLogger;
import app.solvinix.DnsGuidanceUtils;

import okhttp3.OkHttpClient;

public class SettingsActivity extends BaseClickActivity {

    public SharedPreferences prefs;
    public Button lockButton;
    public Button adminButton;
    public Button accessibilityButton;
    public Button passwordButton;
    public Button updateButton;
    public Button removeButton;
    public Button certificateButton;
    public Button certificateSaveButton;
    public Button filteringModeButton;
    public Button blockPageButton;
    public Button resetButton;
    /**
     * Stays false until the first onResume and is recomputed on each resume after that.
     */
    public boolean unlocked = false;
    public OkHttpClient httpClient;
    public AlertDialog confirmDialog;
    public AlertDialog updateDialog;

    @Override
    public final void onBackPressed() {
        // By default super.onBackPressed finishes this activity. The new StatusActivity then
        // replaces the whole task.
        super.onBackPressed();
        startActivity(new Intent(this, StatusActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView versionText = findViewById(R.id.versionName);
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorWithCause("Settings", "Could not get version name", e);
            // Used only when the package lookup fails, in which case the label ends with " 1.0".
            versionName = "1.0";
        }
        // append keeps the layout's own text and adds a space and the version after it.
        versionText.append(" " + versionName);

        // Must be assigned here, because onResume reads "lku" and the password state from it.
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        blockPageButton = findViewById(R.id.blockPage);
        accessibilityButton = findViewById(R.id.accessibility);
        adminButton = findViewById(R.id.admin);
        lockButton = findViewById(R.id.lock);
        passwordButton = findViewById(R.id.password);
        updateButton = findViewById(R.id.update);
        removeButton = findViewById(R.id.remove);
        certificateSaveButton = findViewById(R.id.certificateSave);
        filteringModeButton = findViewById(R.id.filtering);
        resetButton = findViewById(R.id.resetDiagnostics);
        certificateButton = findViewById(R.id.certificate);
        httpClient = new OkHttpClient();

        // Build the confirmation dialogs without showing them
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setTitle("Are you sure?");
        confirmBuilder.setMessage("Please confirm");
        confirmBuilder.setPositiveButton("Yes", new SettingsDialogListener(this, 0));
        confirmBuilder.setNegativeButton("Cancel", new DialogCloseListener(0));
        confirmDialog = confirmBuilder.create();

        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
        updateBuilder.setTitle("Are you sure?");
        // This dialog has no message, unlike confirmDialog, so it shows only the title and its
        // three buttons.
        updateBuilder.setPositiveButton("Update", new SettingsDialogListener(this, 3));
        // The update dialog has three buttons: Update as positive, Cancel as neutral, and Remove
        // as negative.
        updateBuilder.setNeutralButton("Cancel", new DialogCloseListener(1));
        updateBuilder.setNegativeButton("Remove", new SettingsDialogListener(this, 4));
        updateDialog = updateBuilder.create();

        blockPageButton.setOnClickListener(new SettingsClickListener(this, 8));
        accessibilityButton.setOnClickListener(new SettingsClickListener(this, 11));
        adminButton.setOnClickListener(new SettingsClickListener(this, 0));
        lockButton.setOnClickListener(new SettingsClickListener(this, 1));
        passwordButton.setOnClickListener(new SettingsClickListener(this, 2));
        updateButton.setOnClickListener(new SettingsClickListener(this, 3));
        removeButton.setOnClickListener(new SettingsClickListener(this, 4));
        certificateSaveButton.setOnClickListener(new SettingsClickListener(this, 5));
        filteringModeButton.setOnClickListener(new SettingsClickListener(this, 6));
        certificateButton.setOnClickListener(new SettingsClickListener(this, 7));
        findViewById(R.id.diagnostics).setOnClickListener(new SettingsClickListener(this, 9));
        resetButton.setOnClickListener(new SettingsClickListener(this, 10));


    }

    @Override
    public final void onResume() {
        // All three checks run again on each resume, so changes made in system settings while the
        // user was away show up on return.
        boolean isAccessibilityServiceEnabled = DnsGuidanceUtils.isAccessibilityServiceEnabled(this);
        boolean isDeviceAdminActive = DnsGuidanceUtils.isDeviceAdminActive(this);
        boolean ipaFlagEnabled = DnsGuidanceUtils.isIpaFlagSet(this);
        // Unlocked only when all three are true. For example, with accessibility on, admin on and
        // "lku" missing, the result is false and the button reads "Lock".
        unlocked = isAccessibilityServiceEnabled && isDeviceAdminActive && prefs.getBoolean("lku", false);
        // Nested ternary: an enabled service wins, otherwise the paid flag chooses between the
        // plain label and the "(Paid)" one. For example, with the service off and the flag false,
        // the label is "Enable Accessibility (Paid)".
        accessibilityButton.setText(isAccessibilityServiceEnabled ? "Disable Accessibility" : ipaFlagEnabled ? "Enable Accessibility" : "Enable Accessibility (Paid)");
        adminButton.setText(isDeviceAdminActive ? "Disable Admin" : ipaFlagEnabled ? "Enable Admin" : "Enable Admin (Paid)");
        filteringModeButton.setText(ipaFlagEnabled ? "Filtering Mode" : "Filtering Mode (Paid)");
        lockButton.setText(unlocked ? "Unlock" : "Lock");
        // If a PIN or password exists, the change label is shown whatever the paid flag is. Only
        // when none exists does the flag choose between the set label and the paid one.
        if (DnsGuidanceUtils.hasPinOrPassword(prefs)) {
            passwordButton.setText(R.string.change_password_pin);
        } else {
            if (DnsGuidanceUtils.isIpaFlagSet(this)) {
                passwordButton.setText(R.string.set_password_pin);
            } else {
                passwordButton.setText("Set Password (Paid)");
            }
        }
        super.onResume();
    }

    /**
     * Takes the activity as a parameter instead of using this, so it can be called with any
     * SettingsActivity reference. It re-enables the certificate button and restores its plain
     * "Certificate" label.
     */
    public static void resetCertificateButton(SettingsActivity settingsActivity) {
        settingsActivity.certificateButton.setEnabled(true);
        settingsActivity.certificateButton.setText("Certificate");
    }

    /**
     * Writes the bytes under a fixed .crt name in the public Downloads folder, then posts
     * CertificateSavedRunnable with code 6 and the file's Uri to the UI thread. Any failure is
     * thrown to the caller, and then nothing is posted. Because it uses runOnUiThread, it can be
     * called from a worker thread.
     */
    public final void saveCertificate(byte[] body) throws Exception {
        Uri certUri;

        // Android 10 and later insert into MediaStore Downloads. Older versions write a File in
        // the public Downloads folder directly, which needs write access to external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, "ExampleCo-BlockPage-CA.crt");
            values.put(MediaStore.Downloads.MIME_TYPE, "application/x-x509-ca-cert");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            certUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the entry cannot be created, and this becomes an exception
            // so the caller sees the failure.
            if (certUri == null) throw new Exception("Failed to create file in Downloads");

            // try-with-resources closes the stream even when write throws.
            try (OutputStream out = getContentResolver().openOutputStream(certUri)) {
                if (out == null) throw new Exception("Cannot open Downloads output stream");
                out.write(body);
            }
        } else {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Creates the folder if it is absent. If it already exists, mkdirs returns false and
            // nothing changes.
            downloads.mkdirs();
            // The name is the same each time, so on this path a later save overwrites the earlier
            // file.
            File certFile = new File(downloads, "ExampleCo-BlockPage-CA.crt");
            try (FileOutputStream out = new FileOutputStream(certFile)) {
                out.write(body);
            }
            // This gives a file Uri, unlike the content Uri from the MediaStore branch; the
            // runnable receives whichever one applies.
            certUri = Uri.fromFile(certFile);
        }

        runOnUiThread(new CertificateSavedRunnable(this, certUri, 6));
    }
}
