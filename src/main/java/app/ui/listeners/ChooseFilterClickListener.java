/*
 * Click handler of the filter choice screen: kind 0 opens the paid filter screen, and every other
 * kind opens the free filters screen.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import com.fennetix.androidapp.Activities.ChooseFilterActivity;
import com.fennetix.androidapp.Activities.FreeFiltersActivity;
import com.fennetix.androidapp.Activities.PaidFilterActivity;

public final class ChooseFilterClickListener implements View.OnClickListener {

    public final int kind;
    public final ChooseFilterActivity activity;

    public ChooseFilterClickListener(ChooseFilterActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, PaidFilterActivity.class));
                return;
            // Any kind other than 0, including negative values, lands here and opens the free
            // filters screen.
            default:
                activity.startActivity(new Intent(activity, FreeFiltersActivity.class));
                return;
        }
    }
}
