/*
 * Drives LockScreensActivity under Robolectric through one flow in a fixed order. The floating
 * button hands off to WebActivity, and the list refreshes on resume. Tapping the row reopens
 * WebActivity, and the up arrow leaves. Every later assertion relies on the single entry that the
 * first WebActivity launch creates, so the steps cannot be reordered or split into separate tests.
 */
package com.fennetix.androidapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennetix.androidapp.R;

import data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockScreensActivityTest {

    @Test
    public void addTapAndUp() {
        // setup() runs create, start and resume, so the adapter is already bound and reports zero
        // items before any click.
        ActivityController<LockScreensActivity> controller = Robolectric.buildActivity(LockScreensActivity.class).setup();
        LockScreensActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rvLockScreens);
        assertEquals(0, list.getAdapter().getItemCount());

        // The add button opens WebActivity without "cs"; it adds the entry, and the list shows it
        // when the screen resumes.
        activity.findViewById(R.id.fabAddScreen).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra("cs"));
        // The shadow only records the start request, so the test builds WebActivity from the
        // captured intent itself; without this the entry would never be created.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, add).setup().get();
        assertEquals("Lock screen 1", shadowOf(web.webView).getLastLoadDataWithBaseURL().data);
        // Pausing and resuming reruns onResume. Idling the main looper then lets the RecyclerView
        // lay out, so findViewHolderForAdapterPosition returns a holder rather than null.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Lock screen 1", ((TextView) row.itemView).getText().toString());

        // Tapping the row opens WebActivity with its "cs", which shows it and adds nothing.
        row.itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("Lock screen 1", open.getStringExtra("cs"));
        web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        assertEquals("Lock screen 1", shadowOf(web.webView).getLastLoadDataWithBaseURL().data);
        // The count is read from DataManager directly, so it does not depend on whether the
        // adapter has refreshed since the second WebActivity launch.
        assertEquals(1, DataManager.getInstance(activity).getLockScreens().size());

        // The up arrow goes back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
