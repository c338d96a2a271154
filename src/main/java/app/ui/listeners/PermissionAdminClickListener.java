/*
 * Kind 0 sends the user to device admin settings until admin is active, then opens the password
 * screen and finishes this one; any other kind opens the password screen and keeps this screen in
 * the back stack.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import com.fennetix.androidapp.Activities.PasswordActivity;
import com.fennetix.androidapp.Activities.PermissionAdminActivity;

import app.solvinix.DnsGuidanceUtils;

public final class PermissionAdminClickListener implements View.OnClickListener {

    public final int kind;
    public final PermissionAdminActivity activity;

    public PermissionAdminClickListener(PermissionAdminActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // While admin stays inactive each press reopens the admin settings, since this
                // screen remains open.
                if (!DnsGuidanceUtils.isDeviceAdminActive(activity)) {
                    DnsGuidanceUtils.openDeviceAdminSettings(activity);
                } else {
                    activity.startActivity(new Intent(activity, PasswordActivity.class));
                    activity.finish();
                }
                return;
            default:
                activity.startActivity(new Intent(activity, PasswordActivity.class));
                return;
        }
    }
}
