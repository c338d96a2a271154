/*
 * Receiver tied to one StatusActivity at construction; every broadcast, whatever its action or
 * extras, makes that activity re-read and redraw its status.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennetix.androidapp.Activities.StatusActivity;

/**
 * Receives the VPN service's status broadcasts while the status screen is in the foreground and
 * refreshes it.
 */
public final class StatusReceiver extends BroadcastReceiver {

    public final StatusActivity activity;
    public final int kind;

    public StatusReceiver(StatusActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent is never inspected, so repeated broadcasts simply refresh again.
        activity.refreshStatus();
    }
}
