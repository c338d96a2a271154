/*
 * Guide screen with three buttons that use RestrictedSettingsClickListener codes 0 to 2. Each
 * resume checks DnsGuidanceUtils.isSideloaded. Once that returns false, the screen reopens
 * PermissionAccessibilityActivity and finishes itself.
 */
package com.fennetix.androidapp.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.fennetix.androidapp.R;

import app.ui.listeners.RestrictedSettingsClickListener;

import app.base.BaseClickActivity;

import app.solvinix.AppLogger;
import app.solvinix.DnsGuidanceUtils;

public class RestrictedSettingsActivity extends BaseClickActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restricted_settings);
        AppLogger.info("RestrictedSettings", "Showing restricted settings guide");

        findViewById(R.id.buttonOpenAppInfo).setOnClickListener(new RestrictedSettingsClickListener(this, 0));

        findViewById(R.id.buttonBackToAccessibility).setOnClickListener(new RestrictedSettingsClickListener(this, 1));

        findViewById(R.id.skipButton).setOnClickListener(new RestrictedSettingsClickListener(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!DnsGuidanceUtils.isSideloaded(this)) {
            AppLogger.info("RestrictedSettings", "Restricted settings already granted on resume");
            // The new instance has no "activity" extra and starts with restrictedCheckPending
            // false. So when accessibility is already on it moves straight to
            // ChooseFilterActivity, and while accessibility is off it stays put.
            startActivity(new Intent(this, PermissionAccessibilityActivity.class));
            finish();
        }
    }
}
