/*
 * Implements two response callbacks in one class, and what target and argument hold depends on
 * which one runs. The String overload treats them as an UpdateCallback and an Activity: it parses
 * the update JSON, compares its version with BuildConfig.VERSION_NAME and shows an update dialog
 * or reports no update or failure. The Object overload treats them as a PaidFilterActivity and a
 * profile code: it saves the returned hostname and starts filtering by VPN or Private DNS
 * according to filtering_mode.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.fennetix.androidapp.Activities.PaidFilterActivity;
import com.fennetix.androidapp.BuildConfig;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import app.solvinix.ApiResponseCallback;
import app.solvinix.AppLogger;
import app.solvinix.DownloadClickListener;
import app.solvinix.SecurePrefs;
import app.solvinix.UpdateCallback;

public final class UpdateResponseListener implements Response.Listener, ApiResponseCallback {

    /**
     * Cast to UpdateCallback or PaidFilterActivity depending on the overload; an object of the
     * wrong type throws ClassCastException.
     */
    public final Object target;
    public final Object argument;

    public UpdateResponseListener(Object target, Object argument) {
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onResponse(String payload) {
        UpdateCallback callback = (UpdateCallback) target;
        Activity activity = (Activity) argument;
        try {
            // A missing android object, version or path throws JSONException and ends in
            // onCheckFailed; sha256 and md5 are optional and default to empty strings.
            JSONObject android = new JSONObject(payload).getJSONObject("android");
            String version = android.getString("version");
            String path = android.getString("path");
            String sha256 = android.optString("sha256", "");
            String md5 = android.optString("md5", "");
            if (version != null && !version.isEmpty()) {
                // Compare the dotted version numbers part by part; an unparsable part means no update.
                boolean newer = false;
                try {
                    // Numeric compare against the app's version, e.g. 9.25: "9.3" is older because
                    // 3 < 25, "9.25.1" is newer, "9.25.0" is equal because missing parts count as 0.
                    String[] current = BuildConfig.VERSION_NAME.split("\\.");
                    String[] latest = version.split("\\.");
                    // Running to the longer length pads the shorter version with zeros; the first
                    // differing part decides, e.g. 10.0 against 9.25 is newer at the first part.
                    int max = Math.max(current.length, latest.length);
                    for (int i = 0; i < max; i++) {
                        int currentPart = i < current.length ? Integer.parseInt(current[i]) : 0;
                        int latestPart = i < latest.length ? Integer.parseInt(latest[i]) : 0;
                        if (latestPart > currentPart) {
                            newer = true;
                            break;
                        }
                        if (latestPart < currentPart) {
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    newer = false;
                }
                if (newer) {
                    // The callback fires before any view work, so it has already run if inflating
                    // or finding the views fails.
                    callback.onUpdateAvailable();
                    View view = LayoutInflater.from(activity).inflate(2131492927, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2131886375);
                    builder.setView(view);
                    AlertDialog dialog = builder.create();
                    // The dialog is shown before the lookups because AlertDialog builds its
                    // content only when shown, and findViewById would return null before that.
                    dialog.show();
                    Button dismissButton = dialog.findViewById(2131296363);
                    Button updateButton = dialog.findViewById(2131296392);
                    LinearProgressIndicator progressIndicator = dialog.findViewById(2131296563);
                    AtomicReference downloadReference = new AtomicReference<>(null);
                    dismissButton.setOnClickListener(new DismissUpdateClickListener(callback, dialog));
                    updateButton.setOnClickListener(new DownloadClickListener(downloadReference, activity, callback, dialog,
                            updateButton, dismissButton, path, sha256, md5, progressIndicator));
                    // Returning skips onNoUpdate; an empty, older, equal or unparsable version
                    // falls through to it.
                    return;
                }
            }
            callback.onNoUpdate();
        } catch (JSONException e) {
            callback.onCheckFailed();
            AppLogger.errorWithCause("Update", "Failed to parse update response", e);
        }
    }

    @Override
    public void onResponse(Object response) {
        // Every newline is removed, so a body of abc.dns followed by a newline is kept as abc.dns.
        String body = (String) response;
        PaidFilterActivity activity = (PaidFilterActivity) target;
        activity.hostname = body.replaceAll("\n", "");
        AppLogger.debug("PaidFilter", "API response received");
        if (activity.hostname.contains("error")) {
            activity.hostnameStatus.setText("Wrong profile code\nPlease contact our support for help.");
        } else {
            // dot_hostname_cache written here is what FilteringModeClickListener passes to the
            // Private DNS switching screen.
            SecurePrefs.getSecurePrefs(activity).edit().putString("pdv", activity.hostname).apply();
            SecurePrefs.getSecurePrefs(activity).edit().putString("ac", (String) argument).apply();
            activity.getSharedPreferences("prefs", 0).edit().putInt("isFirstTime", 1)
                    .putString("dot_hostname_cache", activity.hostname).putBoolean("ipa", true).apply();
            new Handler(Looper.getMainLooper());
            if ("vpn"
                    .equals(activity.getApplicationContext().getSharedPreferences("prefs", 0)
                    .getString("filtering_mode", "private_dns"))) {
                // prepare returns an Intent when VPN consent is still needed, answered as request
                // 102 in the activity's result callback; null means consent exists, so the service
                // starts at once.
                Intent intent = VpnService.prepare(activity);
                if (intent != null) {
                    activity.startActivityForResult(intent, 102);
                } else {
                    activity.startVpnService();
                }
            } else {
                MyAccessibilityService.dotValue.set(activity.hostname);
                MyAccessibilityService.setDNS.set(true);
                MyAccessibilityService.openSettings(activity);
            }
        }
    }
}
