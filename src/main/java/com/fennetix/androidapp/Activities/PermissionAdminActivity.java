/*
 * Device-admin prompt whose two buttons share PermissionAdminClickListener with codes 0 and 1.
 * Each resume checks whether device admin is active and, once it is, replaces this screen with
 * PasswordActivity.
 */
package com.fennetix.androidapp.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.fennetix.androidapp.R;

import app.ui.listeners.PermissionAdminClickListener;

import app.base.BaseClickActivity;

import app.solvinix.DnsGuidanceUtils;

public class PermissionAdminActivity extends BaseClickActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_admin);

        findViewById(R.id.buttonGoToAdminSettings).setOnClickListener(new PermissionAdminClickListener(this, 0));

        findViewById(R.id.skipButton).setOnClickListener(new PermissionAdminClickListener(this, 1));
    }

    @Override
    public final void onResume() {
        if (DnsGuidanceUtils.isDeviceAdminActive(this)) {
            // PasswordActivity is started without extras, so its "ic" and "iu" flags default to
            // false and its stored password is null.
            startActivity(new Intent(this, PasswordActivity.class));
            finish();
        }
        super.onResume();
    }
}
