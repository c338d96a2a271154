/*
 * Acts on the server's reply to an admin key check started by VerifyDebugKeyListener. The reply is
 * parsed as JSON. A status of "success" clears the keypad lockout, closes both dialogs, erases
 * every entry in the "prefs" preferences and starts GetStartedActivity. Any other status puts an
 * error on the input field. A reply that is not valid JSON only shows a toast with the parser
 * message.
 */
package app.passcode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetix.androidapp.Activities.GetStartedActivity;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import app.solvinix.ApiResponseCallback;

public final class DebugVerifyCallback implements ApiResponseCallback {
    public final AlertDialog alertDialog;
    public final EditText input;
    public final Context context;
    public final PasscodeDialog dialog;

    @Override
    public final void onResponse(String response) {
        AlertDialog alertDialog = this.alertDialog;
        Context context = this.context;
        TextView input = this.input;
        PasscodeDialog passcodeDialog = this.dialog;

        try {
            JSONObject json = new JSONObject(response);
            // getString throws JSONException when the status key is absent, so such a reply
            // reaches the toast and not the error on the input.
            String status = json.getString("status");
            if ("success".equals(status)) {
                // A valid admin key wipes all settings and restarts onboarding
                passcodeDialog.clearLockout();
                alertDialog.dismiss();
                passcodeDialog.dismiss();
                // clear() removes every key in the "prefs" file, including the attempt and lockout
                // keys PasscodeDialog keeps there. clearLockout runs first so that its pending
                // countdown tick is also cancelled on the handler.
                SharedPreferences.Editor editor = context.getSharedPreferences("prefs", 0).edit();
                editor.clear();
                editor.apply();
                Intent intent = new Intent(context, GetStartedActivity.class);
                intent.setFlags(268468224);
                context.startActivity(intent);
            } else {
                input.setError("Wrong admin key");
            }
        } catch (JSONException e) {
            Toast.makeText(context, "JSONError: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


    public DebugVerifyCallback(Context context, EditText input, AlertDialog alertDialog, PasscodeDialog dialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
        this.context = context;
        this.input = input;
    }
}
