/*
 * One listener class serves every status-screen button and, as kind 3, the filter menu's items.
 * Views call onClick(View), which reads plain prefs fresh on each tap; the menu calls
 * onClick(DialogInterface, int). Settings and both filter entries go through openGuarded, which
 * puts the passcode dialog at stage 2 in front when a PIN or password exists and hands over to
 * StatusActionListener either way.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.androidapp.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.passcode.PasscodeDialog;
import app.solvinix.AppLogger;
import app.solvinix.DnsGuidanceUtils;

/**
 * Buttons of the status screen: 0 action (resume or captive-portal sign-in), 1 settings, 2 DNS
 * guidance, 3 filter menu, 4 about, 5 protection info, 6 share logs. Kind 3 is also the listener
 * of the menu dialog's items.
 */
public final class StatusClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    public final int kind;
    public final StatusActivity activity;

    public StatusClickListener(StatusActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // These are plain prefs, not SecurePrefs; cases 1 and 2 read the lock and PIN state from
        // here.
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        switch (kind) {
            case 0:
                {
                    String state = activity.fallbackManager.getProtectionState();
                    // Only a manual pause can be resumed here; captive-portal states open Wi-Fi
                    // settings, and every other state does nothing.
                    if ("paused_manual".equals(state)) {
                        activity.fallbackManager.reenablePrivateDns();
                    } else if (state.startsWith("captive_portal")) {
                        // The network's sign-in page is reached from the Wi-Fi settings.
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                    // Runs after every branch, including states where the tap did nothing, so the
                    // label follows the current state.
                    activity.refreshStatus();
                    return;
                }
            case 1:
                openGuarded(prefs, 0);
                return;
            case 2:
                // Passes the cached hostname, or null when none was cached, together with the
                // current lock and accessibility states.
                DnsGuidanceUtils.showManualDnsGuidance(activity, "set", prefs.getString("dot_hostname_cache", null), null,
                        prefs.getBoolean("lku", false), DnsGuidanceUtils.isAccessibilityServiceEnabled(activity));
                return;
            case 3:
                new AlertDialog.Builder(activity)
                        .setTitle("Change filter")
                        .setItems(new String[]{"Paid filter", "Free filters"}, this)
                        .show();
                return;
            case 4:
                new AlertDialog.Builder(activity)
                        .setTitle("About")
                        .setMessage("Version " + BuildConfig.VERSION_NAME)
                        .setPositiveButton("Website", new FilteringDialogListener(activity, 1))
                        .show();
                return;
            case 5:
                new AlertDialog.Builder(activity)
                        .setTitle("Protection status")
                        .setMessage(describeState(activity.fallbackManager.getProtectionState()))
                        .setPositiveButton("OK", null)
                        .show();
                return;
            default:
                {
                    File logFile = AppLogger.logFile;
                    String text;
                    try {
                        // Reads the whole log into memory to send it as EXTRA_TEXT; a missing file
                        // and an unset logFile (whose null dereference is a RuntimeException) both
                        // end in the toast.
                        text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
                    } catch (IOException | RuntimeException e) {
                        Toast.makeText(activity, "No logs available", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Fennetix logs");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // The chooser lets the user pick the target app on every share.
                    activity.startActivity(Intent.createChooser(intent, "Share logs"));
                    return;
                }
        }
    }

    /** Menu item: 0 paid filter, 1 free filters (StatusActionListener modes 1 and 2). */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the item index, so items 0 and 1 become modes 1 and 2, while mode 0 stays with
        // the settings button.
        openGuarded(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE), which + 1);
    }

    /**
     * With a PIN or password set, the destination opens only after the passcode is verified;
     * otherwise it opens at once.
     */
    public final void openGuarded(SharedPreferences prefs, int mode) {
        StatusActionListener listener = new StatusActionListener(activity, mode);
        if (DnsGuidanceUtils.hasPinOrPassword(prefs)) {
            PasscodeDialog dialog = new PasscodeDialog(activity);
            dialog.stage = 2;
            // The same StatusActionListener receives the dialog's result.
            dialog.listener = listener;
            dialog.show();
        } else {
            // Without a passcode the listener is called directly with true, taking the same path
            // as a verified code.
            listener.onResult(true);
        }
    }

    /**
     * Maps each protection state to the text of the info dialog; an unknown state gets the
     * no-filter text, while a null state throws, as any string switch does on null.
     */
    public static String describeState(String state) {
        switch (state) {
            case "private_dns":
                return "Filtering is active through Private DNS.";
            case "vpn_fallback":
                return "Filtering is active through the local VPN, because Private DNS is not in use.";
            case "captive_portal_informed":
                return "This network asks you to sign in. Filtering stays active over DNS-over-HTTPS.";
            case "captive_portal_paused":
                return "This network asks you to sign in and blocks DNS-over-HTTPS, so filtering is paused. Sign in to resume.";
            case "paused_temp":
                return "Filtering is paused for a moment and resumes automatically.";
            case "paused_manual":
                return "Filtering was turned off. Tap Resume to turn it on again.";
            default:
                return "No filter is active. Set up a filter to protect this device.";
        }
    }
}
