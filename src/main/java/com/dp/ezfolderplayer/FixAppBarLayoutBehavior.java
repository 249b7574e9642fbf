package com.dp.ezfolderplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * App bar behavior that stops a fling once the bar has reached either edge, checked in both the
 * pre-scroll and the leftover-scroll callbacks.
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    @SuppressWarnings("unused")
    public FixAppBarLayoutBehavior() {
    }

    @SuppressWarnings("unused")
    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Stops a non-touch (fling) nested scroll once the app bar has reached either edge
    private void stopFlingAtEdge(int dy, AppBarLayout abl, View target, int type) {
        // An upward dy at offset 0, or a downward dy at the negative total scroll range, means the
        // bar is already at that edge.
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int offset = getTopAndBottomOffset();
            if (dy < 0 && offset == 0 || dy > 0 && offset == -abl.getTotalScrollRange()) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl,
                  View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);
        stopFlingAtEdge(dy, abl, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target,
                  int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, type);
        // The unconsumed part is what still pushes past the edge, so it is the value checked.
        stopFlingAtEdge(dyUnconsumed, abl, target, type);
    }

}
