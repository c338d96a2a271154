/*
 * Main-thread steps of the diagnostics screen: kind 0 re-enables save, shows test and reset, then
 * posts a kind 1 instance to the result scroll view; any other kind scrolls that view to the
 * bottom.
 */
package app.ui.listeners;

import android.view.View;

import com.fennetix.androidapp.Activities.DiagnosticsActivity;

public final class DiagnosticsRunnable implements Runnable {

    public final int kind;
    public final DiagnosticsActivity activity;

    public DiagnosticsRunnable(DiagnosticsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.saveButton.setEnabled(true);
                activity.testButton.setVisibility(View.VISIBLE);
                activity.resetButton.setVisibility(View.VISIBLE);
                // The scroll is queued on the view instead of run here, so it happens in a later
                // pass of the message queue.
                activity.resultScroll.post(new DiagnosticsRunnable(activity, 1));
                return;
            case 1:
                activity.resultScroll.fullScroll(View.FOCUS_DOWN);
                return;
            default:
                activity.resultScroll.fullScroll(View.FOCUS_DOWN);
                return;
        }
    }
}
