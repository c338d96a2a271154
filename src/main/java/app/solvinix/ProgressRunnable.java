/*
 * Applies one stored value to a ProgressBar when run, so downloadUpdate can update the bar from
 * its worker thread by posting instances.
 */
package app.solvinix;

import android.widget.ProgressBar;

/** Posted by downloadUpdate: kind 0 sets the maximum, kind 1 the progress. */
public final class ProgressRunnable implements Runnable {

    public final int kind;
    public final ProgressBar bar;
    public final int value;

    /**
     * The arguments come as bar, value, kind, not in the field order.
     */
    public ProgressRunnable(ProgressBar bar, int value, int kind) {
        this.kind = kind;
        this.bar = bar;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                bar.setMax(value);
                return;
            default:
                bar.setProgress(value);
                return;
        }
    }
}
