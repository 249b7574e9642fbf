/*
 * Wraps the Material bottom sheet behavior so each touch and nested-scroll callback runs inside a
 * try block. A NullPointerException ends the callback with the fallback each override returns, so
 * it does not reach the CoordinatorLayout. Any other exception type still propagates unchanged.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bottom sheet behavior that ignores NullPointerExceptions thrown by the base
 * implementation's touch and nested scroll handling.
 */

public class BottomSheetBehavior<V extends View> extends com.google.android.material.bottomsheet.BottomSheetBehavior<V> {
    private static final String logTag = AppLog.createTag("BottomSheetBehavior");

    /**
     * Used when the behavior is created in code rather than inflated from a layout attribute.
     */
    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false after a failure means the parent does not take over the gesture, so the
     * event keeps flowing to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(parent, child, event);
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {
        try {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        try {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        } catch (NullPointerException ignored){
        }
    }

    /**
     * False tells the nested scrolling child the fling was not consumed here, so the child handles
     * the fling itself.
     */
    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, float velocityX, float velocityY) {
        try {
            return super.onNestedPreFling(coordinatorLayout, child, directTargetChild,velocityX, velocityY);
        } catch (NullPointerException e){
            return false;
        }
    }

    /**
     * False reports the event as unhandled after a failure.
     */
    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        try {
            return super.onTouchEvent(parent, child, event);
        } catch (NullPointerException e){
            return false;
        }
    }
}
