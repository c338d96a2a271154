/*
 * Sends the key typed into the admin dialog to a remote verification endpoint when the confirm
 * button is pressed. An empty field only gets an error. Otherwise an HttpBatchClient is set up
 * with the key as both a JSON field and a form field, given a DebugVerifyCallback to act on the
 * reply and an AppCallbacks result handler, and started on its worker.
 */
package app.passcode;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;

import androidx.appcompat.app.AlertDialog;
import app.solvinix.AppLogger;
import app.solvinix.HttpBatchClient;
import app.ui.AppCallbacks;

public final class VerifyDebugKeyListener implements View.OnClickListener {
    public final Context context;
    public final EditText input;
    public final PasscodeDialog dialog;
    public final AlertDialog alertDialog;

    @Override
    public final void onClick(View view) {
        final PasscodeDialog passcodeDialog = this.dialog;
        EditText input = this.input;
        final String key = input.getText().toString();
        // Only an exactly empty field is refused; whitespace is not trimmed and is sent as typed.
        if (key.isEmpty()) {
            input.setError("Please enter passcode");
        } else {
            // Sends the admin key to the server for verification
            HttpBatchClient request = new HttpBatchClient();
            String endpoint = "https://api.filterservice.example/apis/devices/debug-verify";
            request.endpoint = endpoint;
            request.attempt = 2;
            request.sendAsForm = true;
            // A failure to add the JSON field is only logged. The form field is still added below,
            // because sendAsForm was set to true just above.
            try {
                request.json.put("debug_key", key);
            } catch (JSONException e) {
                AppLogger.error("APIUtils", "Failed to add body param: " + e.getMessage());
            }
            if (request.sendAsForm) request.formBuilder.add("debug_key", key);
            final AlertDialog alert = this.alertDialog;
            final Context context = this.context;
            request.listener = new DebugVerifyCallback(context, input, alert, passcodeDialog);
            AppCallbacks callbacks = new AppCallbacks(context);
            // The result handler is built from the same context as the callback.
            request.resultHandler = callbacks;
            request.startWorker();
        }

    }

    public VerifyDebugKeyListener(Context context, EditText input, AlertDialog alertDialog, PasscodeDialog dialog) {
        this.dialog = dialog;
        this.input = input;
        this.alertDialog = alertDialog;
        this.context = context;
    }
}
