/*
 * One click handler reused across screens. The constructor fixes a host object and a kind code,
 * and each click switches on kind, casts host to the Activity type that action needs and runs it.
 * Nothing is shared between instances. The cast happens only at click time, so a host of the wrong
 * type throws ClassCastException on the click rather than at construction.
 */
package handlers;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.android.volley.toolbox.Volley;
import com.fennetix.androidapp.Activities.ChooseFilterActivity;
import com.fennetix.androidapp.Activities.PaidFilterActivity;
import com.fennetix.androidapp.Activities.PermissionAccessibilityActivity;

import app.solvinix.DnsGuidanceUtils;
import app.ui.AppCallbacks;
import app.ui.listeners.ApiKeyRequest;
import app.ui.listeners.UpdateResponseListener;

/**
 * Click listener shared by several screens; kind picks the action and the type of host: 4 Get
 * started, 5 the paid filter's profile-code lookup, 6 the accessibility prompt, 7 the back button.
 */
public final class ViewClickListener implements View.OnClickListener {

    public final Object host;
    public final int kind;

    public ViewClickListener(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 4:
                DnsGuidanceUtils.openAccessibilityOrRequest((Activity) host, ChooseFilterActivity.class);
                return;
            case 5:
                {
                    PaidFilterActivity activity = (PaidFilterActivity) host;
                    // Trimming means a code made only of spaces counts as empty.
                    String code = activity.hostnameInput.getText().toString().trim();
                    // An empty code sends nothing.
                    if (code.isEmpty()) {
                        activity.hostnameStatus.setText("Please enter your profile code");
                        return;
                    }
                    // The code travels as the X-Api-Key header; the answer is the filter hostname.
                    Volley.newRequestQueue(activity).add(new ApiKeyRequest(
                            "https://api.filterservice.example/apis/devices/dot-hostname",
                            new UpdateResponseListener(activity, code), new AppCallbacks(activity), code));
                    return;
                }
            case 6:
                {
                    PermissionAccessibilityActivity activity = (PermissionAccessibilityActivity) host;
                    // The next resume checks the restricted-settings case.
                    activity.restrictedCheckPending = true;
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    return;
                }
            default:
                ((Activity) host).finish();
                return;
        }
    }
}
