/*
 * Dispatches on kind and casts target to the type that kind expects, so a wrong pairing fails with
 * a ClassCastException only when run. Kind 15 does the blocking network work of runRequest and
 * must run off the main thread. The other kinds touch views or activities and belong on the UI
 * thread.
 */
package app.ui.layout;

import android.view.View;

import com.fennetix.androidapp.Activities.PrivateDnsSwitchingActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;

import java.io.IOException;

import app.passcode.PasscodeDialog;
import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;
import app.solvinix.HttpBatchClient;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The one Runnable the code posts: 13 hands the hostname of PrivateDnsSwitchingActivity to the
 * accessibility service, 14 dismisses the passcode dialog, 15 is HttpBatchClient's worker and 16
 * shows the update dialog's progress bar.
 */
public final class SwitchRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public SwitchRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 13:
                {
                    PrivateDnsSwitchingActivity activity = (PrivateDnsSwitchingActivity) target;
                    String hostname = activity.getIntent().getStringExtra("dot_hostname");
                    if (hostname != null) {
                        // The service commits the pending "private_dns" once the hostname is saved.
                        MyAccessibilityService.dotValue.set(hostname);
                        // dotValue is set before setDNS, so once the service sees the flag the
                        // hostname is already in place.
                        MyAccessibilityService.setDNS.set(true);
                        MyAccessibilityService.openSettings(activity);
                    } else {
                        // Without the extra, the pending mode is committed with no hostname before
                        // the manual guidance is shown.
                        new DnsFallbackManager(activity).commitPendingMode(null, false);
                        boolean locked = activity.getSharedPreferences("prefs", 0).getBoolean("lku", false);
                        DnsGuidanceUtils.showManualDnsGuidance(activity, "set", null, null, locked,
                                DnsGuidanceUtils.isAccessibilityServiceEnabled(activity));
                    }
                    // Reached on both branches, so the switching activity never stays open after
                    // one run.
                    activity.finish();
                    return;
                }
            case 14:
                ((PasscodeDialog) target).dismiss();
                return;
            case 15:
                runRequest((HttpBatchClient) target);
                return;
            // Kind 16 and any other unmatched kind land here; target must be a View.
            default:
                ((View) target).setVisibility(View.VISIBLE);
        }
    }

    /**
     * POST with the form body when sendAsForm, else with the JSON body when one was put, else GET
     * endpoint + "?" + payload; tried up to attempt times.
     */
    public static void runRequest(final HttpBatchClient client) {
        // Reuses the client's own builder, so whatever it set earlier is kept.
        Request.Builder builder = client.requestBuilder;
        if (client.sendAsForm) {
            builder.url(client.endpoint).post(client.formBuilder.build());
        } else if (client.json.length() > 0) {
            builder.url(client.endpoint).post(RequestBody.create(client.json.toString(), MediaType.get("application/json; charset=utf-8")));
        } else {
            // A GET puts the payload on the query string as given; for example, endpoint /api and
            // payload a=1 give /api?a=1.
            builder.url(client.endpoint + "?" + client.payload);
        }
        client.running = true;
        String error = "Request failed";
        try {
            Request request = builder.build();
            // An attempt value of 0 or less runs no request and reports the plain Request failed;
            // an interrupt stops retries before the next try.
            for (int i = 0; i < client.attempt && !Thread.currentThread().isInterrupted(); i++) {
                try (Response response = client.client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // An IOException while reading the body also counts as a failed attempt
                        // and is retried.
                        final String body = response.body().string();
                        client.running = false;
                        // running is cleared before posting, so the listener already sees the
                        // client as idle.
                        if (client.listener != null) client.mainHandler.post(() -> client.listener.onResponse(body));
                        return;
                    }
                    // Only the last attempt's error is kept; for example, with attempt 3, two HTTP
                    // 500s followed by a timeout report the timeout message.
                    error = "Request failed: HTTP " + response.code();
                } catch (IOException e) {
                    error = "Request failed: " + e.getMessage();
                }
            }
        } catch (IllegalArgumentException e) {
            error = "Request failed: " + e.getMessage();
        }
        client.running = false;
        final String message = error;
        if (client.resultHandler != null) client.mainHandler.post(() -> client.resultHandler.onRequestFailed(message));
    }
}
