package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bottom sheet behavior that ignores NullPointerExceptions thrown by the base
 * implementation's touch and nested scroll handling.
 */

public class BottomSheetBehavior<V extends View> extends android.support.design.widget.BottomSheetBehavior<V> {
    private static final String logTag = AppLog.createTag("BottomSheetBehavior");

    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean a(CoordinatorLayout parent, V child, MotionEvent event) {
        try {
            // Any NullPointerException from the base touch interception is swallowed and reported
            // as "not intercepted", so the event passes on to the children.
            return super.a(parent, child, event);
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public void c(CoordinatorLayout coordinatorLayout, V child, View target) {
        try {
            // Exceptions other than NullPointerException still propagate; only the null case is
            // dropped, leaving the sheet's state as the base call left it.
            super.c(coordinatorLayout, child, target);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        try {
            // A swallowed failure here leaves consumed untouched, so the parent scroll sees no
            // pre-scroll consumption.
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        } catch (NullPointerException ignored){
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, float velocityX, float velocityY) {
        try {
            // Returning false on failure lets the fling reach the scrolling child instead of being
            // taken by the sheet.
            return super.onNestedPreFling(coordinatorLayout, child, directTargetChild,velocityX, velocityY);
        } catch (NullPointerException e){
            return false;
        }
    }

    @Override
    public boolean b(CoordinatorLayout parent, V child, MotionEvent event) {
        try {
            // On failure the touch event is reported as unhandled.
            return super.b(parent, child, event);
        } catch (NullPointerException e){
            return false;
        }
    }
}
