/*
 * Guides the user to turn on accessibility and then moves on. Each resume checks
 * DnsGuidanceUtils.isAccessibilityServiceEnabled. When it is on, the screen opens the class passed
 * in the "activity" extra, or ChooseFilterActivity as a fresh task, and finishes. When it is still
 * off, the screen leaves for RestrictedSettingsActivity only if restrictedCheckPending is set and
 * DnsGuidanceUtils.isSideloaded is true.
 */
package com.fennetix.androidapp.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.fennetix.androidapp.R;

import handlers.ViewClickListener;

import app.base.BaseClickActivity;

import app.solvinix.AppLogger;
import app.solvinix.DnsGuidanceUtils;

public class PermissionAccessibilityActivity extends BaseClickActivity {

    public Class<?> targetActivity;
    /**
     * Because it is static, the value is shared across instances and outlives a finished instance.
     * The first resume that finds accessibility enabled skips the start, still finishes, and
     * clears the flag.
     */
    public static boolean skipNextRedirect = false;

    /** True once the restricted-settings check has been initiated. */
    public boolean restrictedCheckPending = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_accessibility);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, targetActivity stays null, and the else branch in onResume then
            // picks ChooseFilterActivity.
            targetActivity = (Class<?>) extras.getSerializable("activity");
        }

        findViewById(R.id.buttonGoToSettings).setOnClickListener(new ViewClickListener(this, 6));

    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-check on every resume, not just during restrictedCheckPending
        if (DnsGuidanceUtils.isAccessibilityServiceEnabled(this)) {
            AppLogger.info("Permission", "Accessibility enabled, proceeding");
            Intent intent;
            if (targetActivity != null) {
                intent = new Intent(this, targetActivity);
            } else {
                intent = new Intent(this, ChooseFilterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            if (!skipNextRedirect) {
                startActivity(intent);
            }
            // The flag is cleared whether or not it was set, so a skip applies to one redirect
            // only.
            skipNextRedirect = false;
            finish();
        } else if (restrictedCheckPending && DnsGuidanceUtils.isSideloaded(this)) {
            // Accessibility is still off: show the restricted settings guide.
            AppLogger.warn("Permission", "Accessibility not enabled — redirecting to restricted settings guide");
            restrictedCheckPending = false;
            startActivity(new Intent(this, RestrictedSettingsActivity.class));
            finish();
        }
    }
}
