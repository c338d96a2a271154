/*
 * Handles a tap on the update dialog's update button. The tap disables both buttons, then a new
 * thread downloads the update through DnsGuidanceUtils.downloadUpdate, which also drives the
 * progress bar. On success the file is stored in reference, and back on the UI thread the dialog
 * closes and an install intent starts. On any exception both buttons are enabled again, so the
 * user can retry or dismiss.
 */
package app.solvinix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The update button of the update dialog: downloads the APK off the main thread, checks its
 * checksum and hands it to the package installer. A failure toasts and enables the buttons again.
 */
public final class DownloadClickListener implements View.OnClickListener {

    public final AtomicReference reference;
    public final Activity activity;
    public final UpdateCallback callback;
    public final Dialog dialog;
    public final Button updateButton;
    public final Button dismissButton;
    public final String path;
    public final String sha256;
    public final String md5;
    public final ProgressBar progress;

    public DownloadClickListener(AtomicReference reference, Activity activity, UpdateCallback callback, Dialog dialog,
                                 Button updateButton, Button dismissButton, String path, String sha256, String md5,
                                 ProgressBar progress) {
        this.reference = reference;
        this.activity = activity;
        this.callback = callback;
        this.dialog = dialog;
        this.updateButton = updateButton;
        this.dismissButton = dismissButton;
        this.path = path;
        this.sha256 = sha256;
        this.md5 = md5;
        this.progress = progress;
    }

    @Override
    public final void onClick(View view) {
        // Disabled before the thread starts, so a second tap cannot launch a parallel download or
        // close the dialog mid-download.
        updateButton.setEnabled(false);
        dismissButton.setEnabled(false);
        new Thread(() -> {
            try {
                File file = DnsGuidanceUtils.downloadUpdate(activity, path, sha256, md5, progress);
                reference.set(file);
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    // The authority string must match the FileProvider authority the app declares,
                    // or no URI can be made for the file.
                    Uri uri = FileProvider.getUriForFile(activity, "com.fennetix.androidapp.fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read permission lets the package installer open the content URI;
                    // NEW_TASK starts it as its own task.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                });
            } catch (Exception e) {
                AppLogger.errorWithCause("Update", "Update download failed", e);
                activity.runOnUiThread(() -> {
                    // e.getMessage() may be null, which the concatenation shows as the text null.
                    Toast.makeText(activity, "Update download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    updateButton.setEnabled(true);
                    dismissButton.setEnabled(true);
                });
            }
        }).start();
    }
}
