/*
 * Builds the diagnostics screen: an access-code field prefilled from secure preferences, three
 * buttons that share DiagnosticsClickListener with codes 0, 1 and 2, and a scrolling result log.
 * The public fields are the state that those listeners and runnables reach through this activity.
 * Because the executor has a single thread, tasks submitted to it run one at a time in submission
 * order. appendLog adds a line and then posts a scroll, and onDestroy shuts the executor down.
 */
package com.fennetix.androidapp.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennetix.androidapp.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.listeners.DiagnosticsClickListener;
import app.ui.listeners.DiagnosticsRunnable;

import app.base.BaseClickActivity;

import app.solvinix.SecurePrefs;

public class DiagnosticsActivity extends BaseClickActivity {

    public EditText accessCodeField;
    public Button saveButton;
    public Button testButton;
    public Button resetButton;
    public TextView resultText;
    public ScrollView resultScroll;
    public String pendingText = "";
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        accessCodeField = findViewById(R.id.editAccessCode);
        saveButton = findViewById(R.id.buttonSaveAC);
        testButton = findViewById(R.id.buttonTestHostname);
        resetButton = findViewById(R.id.buttonResetMode);
        resultText = findViewById(R.id.textResult);
        resultScroll = findViewById(R.id.resultScroll);
        // A new executor is created on each onCreate. Once onDestroy has shut it down, any further
        // submit is rejected with RejectedExecutionException.
        executor = Executors.newSingleThreadExecutor();

        // Load existing access code from secure prefs
        SharedPreferences sp = SecurePrefs.getSecurePrefs(this);
        // With an empty default, a missing key and a stored empty string are handled the same way:
        // the field keeps its layout text.
        String ac = sp.getString("ac", "");
        if (!ac.isEmpty()) {
            accessCodeField.setText(ac);
        }

        saveButton.setOnClickListener(new DiagnosticsClickListener(this, 0));

        testButton.setOnClickListener(new DiagnosticsClickListener(this, 1));

        resetButton.setOnClickListener(new DiagnosticsClickListener(this, 2));
    }

    /**
     * Called on the UI thread for each line DnsDiagnostics logs; the scroll is posted so it runs
     * after the new line is laid out.
     */
    public final void appendLog(String line) {
        resultText.append(line + "\n");
        resultScroll.post(new DiagnosticsRunnable(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdownNow interrupts the running task and discards queued ones, so pending work is
            // not started against a destroyed activity.
            executor.shutdownNow();
        }
    }
}
