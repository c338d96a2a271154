package callbacks;

import android.net.Uri;
import android.widget.Toast;

import com.fennetix.androidapp.Activities.SettingsActivity;

/** Posted to the UI thread by SettingsActivity.saveCertificate; kind 6 reports the saved file. */
public final class CertificateSavedRunnable implements Runnable {

    public final int kind;
    public final SettingsActivity activity;
    public final Uri uri;

    public CertificateSavedRunnable(SettingsActivity activity, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6:
                Toast.makeText(activity, "Certificate saved to Downloads: " + uri, Toast.LENGTH_LONG).show();
                SettingsActivity.resetCertificateButton(activity);
                return;
            default:
                return;
        }
    }
}
