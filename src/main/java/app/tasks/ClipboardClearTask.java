/*
 * Keeps the context it was built with and passes it to DnsGuidanceUtils.clearClipboardHostname
 * when run; run behaves the same for every kind.
 */
package app.tasks;

import android.content.Context;

import app.solvinix.DnsGuidanceUtils;

/**
 * Posted two minutes after the hostname is copied: clears it from the clipboard.
 */
public final class ClipboardClearTask implements Runnable {
    public final Context context;
    public final int kind;

    public ClipboardClearTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DnsGuidanceUtils.clearClipboardHostname(context);
    }
}
