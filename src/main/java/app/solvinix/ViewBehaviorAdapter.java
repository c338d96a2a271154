package app.solvinix;

import app.solvinix.ActionCallback;
import compat.ContentCommitter;
import compat.InsetsCompat;

import gesture.SwipeListener;

import insets.WindowInsetsListener;

import coordinator.CoordinatorParams;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.Objects;
import java.util.WeakHashMap;

/**
 * One wrapper type for several callbacks. Each callback casts wrapped to its own expected type, so
 * the wrong object fails with ClassCastException only when that callback runs.
 */
public final class ViewBehaviorAdapter implements SwipeListener, ActionCallback, WindowInsetsListener {
    public final Object wrapped;

    public ViewBehaviorAdapter(Object object) {
        this.wrapped = object;
    }

    @Override
    public boolean onSwipeDismiss(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.wrapped;
        if (swipeDismissBehavior.canSwipeDismissView(view)) {
            WeakHashMap weakHashMap = ContentCommitter.tagMap;
            // Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
            boolean rtl = view.getLayoutDirection() == 1;
            int direction = swipeDismissBehavior.swipeDirection;
            boolean rightOrLeft = direction == 0 && rtl;
            if ((direction == 1 && !rtl) || rightOrLeft) {
                view.offsetLeftAndRight(-view.getWidth());
            } else {
                view.offsetLeftAndRight(view.getWidth());
            }
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    @Override
    public InsetsCompat applyWindowInsets(View view, InsetsCompat insetsCompat) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.wrapped;
        // Unchanged insets skip all work, including requestLayout.
        if (!Objects.equals(coordinatorLayout.mLastInsets, insetsCompat)) {
            coordinatorLayout.mLastInsets = insetsCompat;
            // The status-bar background is drawn only with a top inset; with no background either,
            // the layout skips drawing.
            boolean z = insetsCompat.topInset() > 0;
            coordinatorLayout.mDrawStatusBarBackground = z;
            coordinatorLayout.setWillNotDraw((z || coordinatorLayout.getBackground() != null) ? false : true);
            if (!insetsCompat.state.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap weakHashMap = ContentCommitter.tagMap;
                    if (childAt.getFitsSystemWindows() && ((CoordinatorParams) childAt.getLayoutParams()).behavior != null
                            && insetsCompat.state.isConsumed()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insetsCompat;
    }
}
