/*
 * Overrides BottomSheetBehavior's touch and nested-scroll callbacks with no-ops, so dragging on
 * the sheet or scrolling inside it does not move it, while state changes requested through
 * inherited methods such as setState still apply.
 */
package com.priviren.bergerpaintsnepal.customviews;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bottom sheet behavior that ignores touch and nested scroll events,
 * so the sheet cannot be dragged by the user.
 */
public class CustomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public CustomSheetBehavior() {
        super();
    }

    /**
     * Used when the behavior is named in a layout, so inherited settings such as peek height are
     * still read from attrs.
     */
    public CustomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        // dummy body
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Returning false leaves touches to the sheet's children instead of claiming them for a
        // drag.
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        // Declining here keeps content scrolling inside the sheet from moving the sheet.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        // dummy body
    }
}
