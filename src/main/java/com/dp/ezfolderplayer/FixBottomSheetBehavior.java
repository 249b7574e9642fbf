package com.dp.ezfolderplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet behavior whose callbacks swallow NullPointerException, and
 * IndexOutOfBoundsException during layout. Where a result is required, it returns false, so these
 * exceptions never reach the CoordinatorLayout.
 */
public class FixBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    static {
        Logger.makeTag("BottomSheetBehavior");
    }

    @SuppressWarnings("unused")
    public FixBottomSheetBehavior() {
    }

    @SuppressWarnings("unused")
    public FixBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void B(CoordinatorLayout layout, V sheet, View directTargetChild) {
        try {
            super.B(layout, sheet, directTargetChild);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void C(CoordinatorLayout layout, V sheet,
                  View target, int type) {
        try {
            super.C(layout, sheet, target, type);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public boolean D(CoordinatorLayout parent, V child, MotionEvent ev) {
        try {
            return super.D(parent, child, ev);
        } catch (NullPointerException ignored) {
            // On failure, the event is reported as not intercepted.
            return false;
        }
    }

    @Override
    public boolean k(CoordinatorLayout parent, V child, MotionEvent event) {
        try {
            // On failure, the touch is reported as not handled.
            return super.k(parent, child, event);
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    @Override
    public boolean l(CoordinatorLayout parent, V child, int layoutDirection) {
        try {
            // Only IndexOutOfBoundsException is caught here. Returning false leaves laying out the
            // child to the parent.
            return super.l(parent, child, layoutDirection);
        } catch (IndexOutOfBoundsException ignored) {
            return false;
        }
    }

    @Override
    public boolean o(CoordinatorLayout parent, V child,
                     View directTargetChild, float velocityX, float velocityY) {
        try {
            // On failure, the fling is reported as not consumed.
            return super.o(parent, child, directTargetChild, velocityX, velocityY);
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    @Override
    public void p(CoordinatorLayout coordinatorLayout, V child,
                  View target, int dx, int dy, int[] consumed) {
        try {
            super.p(coordinatorLayout, child, target, dx, dy, consumed);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void q(CoordinatorLayout coordinatorLayout, V child,
                  View target, int dx, int dy, int[] consumed, int type) {
        try {
            super.q(coordinatorLayout, child, target, dx, dy, consumed, type);
        } catch (NullPointerException ignored) {
        }
    }

}
