/*
 * Shared Runnable that reopens Settings on each run while deactivateMode stays set; if the static
 * context is unassigned or the mode is cleared, a run does nothing.
 */
package tasks;

import android.content.Context;

import com.fennetix.androidapp.Services.MyAccessibilityService;

/**
 * The accessibility service's repeating task: reopens Settings while deactivate mode is still on.
 */
public abstract class RepeatTasks {
    public static Context context;

    public static final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (MyAccessibilityService.deactivateMode && context != null) {
                MyAccessibilityService.openSettings(context, false);
            }
        }
    };
}
