/*
 * Handles the diagnostics screen's buttons by kind: 0 checks the entered account code, locks the
 * controls and hands a DiagnosticsTask to the activity's executor; 1 copies the activity's
 * pendingText to the clipboard; any other kind offers pendingText through a share chooser with
 * support address and subject prefilled. pendingText is read at click time, so copy and send use
 * whatever report the activity holds then.
 */
package app.ui.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.fennetix.androidapp.Activities.DiagnosticsActivity;

import app.diagnostics.DnsDiagnostics;
import app.ui.AppCallbacks;

public final class DiagnosticsClickListener implements View.OnClickListener {

    public final int kind;
    public final DiagnosticsActivity activity;

    public DiagnosticsClickListener(DiagnosticsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    // Trimming makes a code of only spaces count as empty, which just shows a
                    // toast and starts nothing.
                    String code = activity.accessCodeField.getText().toString().trim();
                    if (code.isEmpty()) {
                        Toast.makeText(activity, "Please enter your account code", Toast.LENGTH_SHORT).show();
                    } else {
                        // DiagnosticsRunnable kind 0 restores exactly these three controls.
                        activity.saveButton.setEnabled(false);
                        activity.testButton.setVisibility(View.GONE);
                        activity.resetButton.setVisibility(View.GONE);
                        // resultText is replaced, not appended to, so output from an earlier run
                        // is cleared.
                        activity.resultText.setText("Running diagnostics...\n");
                        DnsDiagnostics diagnostics = new DnsDiagnostics(activity, new AppCallbacks(activity));
                        activity.executor.execute(new DiagnosticsTask(activity, diagnostics, code, 1));
                    }
                    return;
                }
            case 1:
                {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Filterly Diagnostics", activity.pendingText));
                    Toast.makeText(activity, "Report copied to clipboard", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                {
                    // If no app handles ACTION_SEND the chooser still opens, only with nothing to
                    // pick.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@filterly.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Filterly Diagnostics Report");
                    intent.putExtra(Intent.EXTRA_TEXT, activity.pendingText);
                    activity.startActivity(Intent.createChooser(intent, "Send report to support"));
                    return;
                }
        }
    }
}
