/*
 * Handles every key of PasscodeDialog's keypad, with mode choosing the action for the view the
 * listener is attached to. Digit modes call appendDigit, the delete mode trims the last digit,
 * Cancel reports false and dismisses, and the admin mode opens a key dialog whose confirm button
 * hands the key to VerifyDebugKeyListener. The Done mode runs the stage flow on the dialog's
 * shared fields. Stage 0 saves the first entry and moves to stage 1, stage 1 stores the passcode
 * if both entries match, and other stages check the entry against the stored passcode and count
 * failures through recordFailedAttempt.
 */
package app.passcode;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.bindings.PasscodeViews;
import androidx.appcompat.app.AlertDialog;

import app.solvinix.DnsGuidanceUtils;
import app.ui.layout.SwitchRunnable;
import app.ui.listeners.DialogDismissListener;

public final class PasscodeKeypadListener implements View.OnClickListener {
    public final PasscodeDialog passcode;
    public final int mode;

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0:
                PasscodeDialog passcode = this.passcode;
                // While locked, Done is ignored entirely, so a lockout neither checks an entry nor
                // adds another failure.
                if (passcode.locked) break;
                Handler handler = passcode.handler;
                Context context = passcode.context;
                int stage = passcode.stage;
                if (stage == 0) {
                    // First entry of a new passcode; ask for confirmation next
                    passcode.firstPasscode = passcode.enteredPasscode;
                    // The labels must be changed here because onCreate sets them only for the
                    // stage the dialog was created in.
                    passcode.stage = 1;
                    PasscodeViews views = passcode.views;
                    views.titleText.setText(2131820615);
                    views.doneButton.setText(2131820592);
                    passcode.enteredPasscode = "";
                    passcode.updateDots();
                } else if (stage == 1) {
                    // A different entry is rejected and cleared, but stage stays 1, so the user
                    // retries only the confirmation and not the first entry. Mismatches here are
                    // not counted as failed attempts.
                    if (passcode.firstPasscode.equals(passcode.enteredPasscode)) {
                        DnsGuidanceUtils.storePinCode(passcode.prefs, passcode.enteredPasscode);
                        Toast.makeText(context, "Passcode has been installed.", Toast.LENGTH_SHORT).show();
                        PasscodeResultListener listener = passcode.listener;
                        if (listener != null)
                            listener.onResult(true);
                        // Each success branch follows the same pattern: it reports true at once,
                        // then posts a SwitchRunnable with mode 14 to run 250 ms later on the
                        // dialog's main-thread handler.
                        handler.postDelayed(new SwitchRunnable(passcode, 14), 250L);
                    } else {
                        Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                        passcode.enteredPasscode = "";
                        passcode.updateDots();
                    }
                } else if (stage == 3) {
                    // Removing the stored passcode
                    if (DnsGuidanceUtils.verifyPinCode(passcode.prefs, passcode.enteredPasscode)) {
                        // The attempt and lockout keys are removed before the stored passcode
                        // changes, so no failure count remains from the old passcode.
                        passcode.clearLockout();
                        DnsGuidanceUtils.storePinCode(passcode.prefs, null);
                        Toast.makeText(context, "Passcode has been released.", Toast.LENGTH_SHORT).show();
                        PasscodeResultListener listener = passcode.listener;
                        if (listener != null)
                            listener.onResult(true);
                        handler.postDelayed(new SwitchRunnable(passcode, 14), 250L);
                    } else {
                        passcode.recordFailedAttempt();
                        // recordFailedAttempt may have just started a lockout. In that case the
                        // entry is left as is and no toast appears, so the countdown title is the
                        // only feedback.
                        if (!passcode.locked) {
                            Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                            passcode.enteredPasscode = "";
                            passcode.updateDots();
                        }
                    }
                } else if (DnsGuidanceUtils.verifyPinCode(passcode.prefs, passcode.enteredPasscode)) {
                    // Reached for stage 2 and any other value besides 0, 1 and 3; it is a plain
                    // check of the entry against the stored passcode.
                    passcode.clearLockout();
                    PasscodeResultListener listener = passcode.listener;
                    if (listener != null) {
                        listener.onResult(true);
                    }
                    handler.postDelayed(new SwitchRunnable(passcode, 14), 250L);
                } else {
                    passcode.recordFailedAttempt();
                    if (!passcode.locked) {
                        Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                        passcode.enteredPasscode = "";
                        passcode.updateDots();
                    }
                }
                break;
            case 1:
                this.passcode.appendDigit("5");
                break;
            case 2:
                this.passcode.appendDigit("6");
                break;
            case 3:
                this.passcode.appendDigit("7");
                break;
            case 4:
                // Shows the admin key dialog
                PasscodeDialog dialog = this.passcode;
                // The dialog's own context is used for the builder, the inflater and the verifier.
                Context ctx = dialog.getContext();

                AlertDialog.Builder builder = new AlertDialog.Builder((Context)ctx, 2131886375);
                View dv = LayoutInflater.from(ctx).inflate(2131492924, null);
                builder.setView(dv);
                AlertDialog alertDialog = builder.create();
                // These three lookups have no null checks, so the inflated layout must contain all
                // of them.
                EditText input = dv.findViewById(2131296490);
                Button cancel = dv.findViewById(2131296363);
                Button confirm = dv.findViewById(2131296382);

                cancel.setOnClickListener(new DialogDismissListener(alertDialog, 1));
                // The key is sent only when confirm is pressed, and the keypad dialog is passed
                // along so that a valid key can close it as well.
                confirm.setOnClickListener(new VerifyDebugKeyListener(ctx, input, alertDialog, dialog));
                alertDialog.show();
                break;
            case 5:
                this.passcode.appendDigit("8");
                break;
            case 6:
                this.passcode.appendDigit("9");
                break;
            case 7:
                this.passcode.appendDigit("0");
                break;
            case 8:
                // Deleting is blocked while locked and skipped on an empty entry, so substring
                // never gets a negative end index.
                if (!this.passcode.locked) {
                    String entry = this.passcode.enteredPasscode;
                    if (entry.length() > 0) {
                        this.passcode.enteredPasscode = entry.substring(0, entry.length() - 1);
                        this.passcode.updateDots();
                    }
                }
                break;
            case 9:
                // Cancel reports false before dismissing. dismiss also removes any pending lockout
                // tick, but the stored end time stays, so a new dialog in stage 2 or 3 resumes it.
                PasscodeResultListener listener = this.passcode.listener;
                if (listener != null) {
                    listener.onResult(false);
                }

                this.passcode.dismiss();
                break;
            case 10:
                this.passcode.appendDigit("1");
                break;
            case 11:
                this.passcode.appendDigit("2");
                break;
            case 12:
                this.passcode.appendDigit("3");
                break;
            // Mode 13, and any mode not listed above, appends 4.
            default:
                this.passcode.appendDigit("4");
        }
    }

    public PasscodeKeypadListener(PasscodeDialog dialog, int mode) {
        this.mode = mode;
        this.passcode = dialog;
    }
}
