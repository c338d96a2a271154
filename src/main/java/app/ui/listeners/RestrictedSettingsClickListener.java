/*
 * Kind 0 opens this app's system App Info page; the other kinds log the user's choice and continue
 * to the accessibility permission screen, finishing this one.
 */
package app.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.fennetix.androidapp.Activities.PermissionAccessibilityActivity;
import com.fennetix.androidapp.Activities.RestrictedSettingsActivity;

import app.solvinix.AppLogger;

public final class RestrictedSettingsClickListener implements View.OnClickListener {

    public final int kind;
    public final RestrictedSettingsActivity activity;

    public RestrictedSettingsClickListener(RestrictedSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    AppLogger.info("RestrictedSettings", "Opening App Info page");
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: URI names which app App Info should show; without it the
                    // details screen has no target.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    // Unlike the other kinds, this screen is not finished, so it is still there
                    // when the user returns.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    return;
                }
            case 1:
                AppLogger.info("RestrictedSettings", "User confirmed restricted settings, proceeding");
                activity.startActivity(new Intent(activity, PermissionAccessibilityActivity.class));
                activity.finish();
                return;
            // Skipping and confirming lead to the same screen and differ only in the log message.
            default:
                AppLogger.info("RestrictedSettings", "User skipped restricted settings guide");
                activity.startActivity(new Intent(activity, PermissionAccessibilityActivity.class));
                activity.finish();
                return;
        }
    }
}
