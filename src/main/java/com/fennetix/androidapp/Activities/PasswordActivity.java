/*
 * Password entry screen driven by three intent extras. "ic" switches the texts to a confirmation
 * step, "iu" disables and hides the skip button, and "pw" is kept in storedPassword. Submit and
 * skip go to PasswordClickListener with codes 0 and 1, which reach the public fields through this
 * activity.
 */
package com.fennetix.androidapp.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennetix.androidapp.R;

import app.ui.listeners.PasswordClickListener;

import app.base.BaseClickActivity;

public class PasswordActivity extends BaseClickActivity {

    public EditText passwordInput;
    public TextView titleText;
    public TextView messageText;
    public TextView statusText;
    public Button submitButton;
    public String storedPassword;
    public boolean isConfirming = false;
    public boolean isUpdate = false;
    public String password;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        submitButton = findViewById(R.id.buttonSubmit);
        titleText = findViewById(R.id.titleText);
        messageText = findViewById(R.id.messageText);
        passwordInput = findViewById(R.id.passwordInput);
        statusText = findViewById(R.id.statusText);

        // Missing boolean extras default to false, so a plain launch shows the layout's own texts
        // with skip available.
        isConfirming = getIntent().getBooleanExtra("ic", false);
        isUpdate = getIntent().getBooleanExtra("iu", false);
        // getStringExtra returns null when "pw" is absent, so storedPassword may be null.
        storedPassword = getIntent().getStringExtra("pw");

        if (isUpdate) {
            // A disabled button does not dispatch clicks, so the listener attached below has no
            // effect. INVISIBLE still keeps the button's space in the layout.
            findViewById(R.id.skipButton).setEnabled(false);
            findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
        }

        if (isConfirming) {
            titleText.setText("Confirm Password");
            messageText.setText("Please confirm your password");
            submitButton.setText("Set Password & Lock");
        }

        submitButton.setOnClickListener(new PasswordClickListener(this, 0));

        findViewById(R.id.skipButton).setOnClickListener(new PasswordClickListener(this, 1));
    }
}
