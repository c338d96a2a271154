/*
 * A Runnable for VpnSwitchingActivity. Mode 0 calls openStatusActivity, and any other mode updates
 * the message text and starts VPN filtering.
 */
package app.ui.listeners;

import android.content.Intent;
import android.net.VpnService;

import com.fennetix.androidapp.Activities.VpnSwitchingActivity;

public final class VpnStartTask implements Runnable {
    public final int mode;
    public final VpnSwitchingActivity activity;
    public VpnStartTask(VpnSwitchingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.openStatusActivity(); break;
            default:
                activity.messageText.setText("Starting VPN tunnel…");
                // Asks for VPN permission first if it has not been granted yet
                Intent intent = VpnService.prepare(activity);
                // VpnService.prepare returns null when the app is already the approved VPN, and
                // then filtering starts at once. Otherwise the system consent screen is launched,
                // and its result reaches the activity's onActivityResult with request code 1.
                if (intent != null) activity.startActivityForResult(intent, 1);
                else activity.enableVpnFiltering();
        }

    }
}
