/*
 * Runs a two-pass password setup by kind. Kind 0 validates the typed text; on the first pass it
 * opens a new password screen carrying the entry, and on the confirm pass it stores the PIN and
 * moves to the status screen. Any other kind skips the password, sets lku false and restarts the
 * task at the status screen.
 */
package app.ui.listeners;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.fennetix.androidapp.Activities.PasswordActivity;
import com.fennetix.androidapp.Activities.StatusActivity;

import app.solvinix.DnsGuidanceUtils;

public final class PasswordClickListener implements View.OnClickListener {

    public final int kind;
    public final PasswordActivity activity;

    public PasswordClickListener(PasswordActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The input is copied into activity.password before any check, so that field
                // changes even when validation fails.
                if ((activity.password = activity.passwordInput.getText().toString()).isEmpty()) {
                    activity.statusText.setText("Please enter password");
                } else if (activity.isConfirming && !activity.storedPassword.equals(activity.password)) {
                    activity.statusText.setText("Passwords does not match");
                } else if (activity.password.length() < 4) {
                    activity.statusText.setText("Password should be atleas 4 characters long");
                } else {
                    Intent intent;
                    if (activity.isConfirming) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("prefs", 0);
                        DnsGuidanceUtils.storePinCode(sharedPreferences, activity.password);
                        // lku takes the value of the ipa flag at the moment the PIN is stored.
                        sharedPreferences.edit().putBoolean("lku", DnsGuidanceUtils.isIpaFlagSet(activity)).apply();
                        sharedPreferences.edit().putInt("isFirstTime", 1).apply();
                        intent = new Intent(activity, StatusActivity.class);
                    } else {
                        // First entry: ask for the password again on a new screen
                        intent = new Intent(activity, PasswordActivity.class);
                        intent.putExtra("ic", true);
                        intent.putExtra("iu", activity.isUpdate);
                        intent.putExtra("pw", activity.password);
                    }
                    activity.startActivity(intent);
                }
                return;
            default:
                {
                    activity.getSharedPreferences("prefs", 0).edit().putInt("isFirstTime", 1).apply();
                    activity.getSharedPreferences("prefs", 0).edit().putBoolean("lku", false).apply();
                    Intent intent = new Intent(activity, StatusActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
                    // the password screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    return;
                }
        }
    }
}
