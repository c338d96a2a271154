/*
 * Shared follow-up Runnable that uses the static context, which must be assigned before a run can
 * do anything.
 */
package runnables;

import android.content.Context;
import android.content.Intent;

import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;

import app.solvinix.DnsFallbackManager;

/**
 * The accessibility service's follow-up task: ends the set-DNS operation, commits the pending mode
 * and brings StatusActivity forward.
 */
public abstract class TaskHolder {
    public static Context context;

    public static final Runnable followUpTask = new Runnable() {
        @Override
        public void run() {
            // Posted on every event while armed; only the first run ends the operation.
            if (!MyAccessibilityService.setDNS.getAndSet(false) || context == null) return;
            // Passing null commits whichever mode is pending rather than requiring a match.
            new DnsFallbackManager(context).commitPendingMode(null, false);
            Intent intent = new Intent(context, StatusActivity.class);
            // NEW_TASK is required when starting from a non-Activity context; REORDER_TO_FRONT
            // brings an existing StatusActivity forward instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    };
}
