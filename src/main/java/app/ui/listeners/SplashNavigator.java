/*
 * Maps kind to a destination class in one switch, then starts it with an explicit intent; every
 * kind outside 0 to 2 lands on Get started, so an unknown value never leaves the user on the
 * splash screen.
 */
package app.ui.listeners;

import android.content.Intent;

import com.fennetix.androidapp.Activities.GetStartedActivity;
import com.fennetix.androidapp.Activities.RestrictedSettingsActivity;
import com.fennetix.androidapp.Activities.SplashActivity;
import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.androidapp.Activities.VpnSwitchingActivity;

/**
 * Posted by the splash screen: kind 0 asks for VPN consent, 1 opens the status screen, 2 the
 * restricted-settings guide, any other kind Get started. The splash screen then finishes.
 */
public final class SplashNavigator implements Runnable {

    public final int kind;
    public final SplashActivity activity;

    public SplashNavigator(SplashActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Class<?> target;
        switch (kind) {
            case 0:
                target = VpnSwitchingActivity.class;
                break;
            case 1:
                target = StatusActivity.class;
                break;
            case 2:
                target = RestrictedSettingsActivity.class;
                break;
            default:
                target = GetStartedActivity.class;
                break;
        }
        activity.startActivity(new Intent(activity, target));
        // Finishing after startActivity drops the splash screen from the back stack, so Back from
        // the destination does not return to it.
        activity.finish();
    }
}
