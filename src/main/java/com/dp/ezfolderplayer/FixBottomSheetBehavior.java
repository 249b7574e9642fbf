/*
 * Bottom sheet behavior that runs each overridden Material callback inside a try block and
 * swallows a NullPointerException, or an IndexOutOfBoundsException during layout, instead of
 * letting it propagate. Callbacks that return a boolean report false when an exception is
 * swallowed, telling CoordinatorLayout the event, fling or layout was not handled by the behavior.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class FixBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    @SuppressWarnings("unused")
    public FixBottomSheetBehavior() {
    }

    /**
     * Two-argument constructor used when the behavior is attached from a layout file through
     * layout_behavior.
     */
    @SuppressWarnings("unused")
    public FixBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both the untyped and the typed stop-scroll overloads are guarded, so whichever one the
     * layout calls is covered.
     */
    @Override
    public void onStopNestedScroll(CoordinatorLayout layout, V sheet, View target) {
        try {
            super.onStopNestedScroll(layout, sheet, target);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout layout, V sheet,
                  View target, int type) {
        try {
            super.onStopNestedScroll(layout, sheet, target, type);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Returning false after a swallowed exception leaves the touch stream with the child instead
     * of intercepting it.
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(parent, child, ev);
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        try {
            return super.onTouchEvent(parent, child, event);
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * On false, CoordinatorLayout lays the child out itself, so the sheet is still positioned.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        try {
            return super.onLayoutChild(parent, child, layoutDirection);
        } catch (IndexOutOfBoundsException ignored) {
            return false;
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout parent, V child,
                     View target, float velocityX, float velocityY) {
        try {
            return super.onNestedPreFling(parent, child, target, velocityX, velocityY);
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Like stop-scroll, both pre-scroll overloads swallow the exception; consumed keeps whatever
     * the base class wrote before it threw.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child,
                  View target, int dx, int dy, int[] consumed) {
        try {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child,
                  View target, int dx, int dy, int[] consumed, int type) {
        try {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        } catch (NullPointerException ignored) {
        }
    }

}
