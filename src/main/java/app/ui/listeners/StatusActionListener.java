/*
 * Serves StatusActivity both as a passcode result listener and as an action callback. On a result,
 * nothing happens unless the passcode was confirmed. In that case mode 0 starts SettingsActivity,
 * mode 1 passes PaidFilterActivity to DnsGuidanceUtils.openAccessibilityOrRequest, and any other
 * mode passes FreeFiltersActivity to it. An action calls refreshStatus on the activity, whatever
 * the mode.
 */
package app.ui.listeners;

import android.content.Intent;

import com.fennetix.androidapp.Activities.FreeFiltersActivity;
import com.fennetix.androidapp.Activities.PaidFilterActivity;
import com.fennetix.androidapp.Activities.SettingsActivity;
import com.fennetix.androidapp.Activities.StatusActivity;

import app.solvinix.ActionCallback;
import app.solvinix.DnsGuidanceUtils;
import app.passcode.PasscodeResultListener;

public final class StatusActionListener implements PasscodeResultListener, ActionCallback {
    public final StatusActivity activity;
    public final int mode;
    @Override
    public final void onResult(boolean confirmed) {
        Intent intent;
        switch (this.mode) {
            case 0:
                if (confirmed) {
                    intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case 1:
                if (confirmed) DnsGuidanceUtils.openAccessibilityOrRequest(activity, PaidFilterActivity.class);
                break;
            case 2:
            default:
                if (confirmed) DnsGuidanceUtils.openAccessibilityOrRequest(activity, FreeFiltersActivity.class);
        }
    }
    @Override
    public final void onAction() {
        // mode has no effect here; every action only refreshes the status.
        this.activity.refreshStatus();
    }

    public StatusActionListener(StatusActivity activity, int mode) { this.mode = mode;
        this.activity = activity; }
}
