/*
 * Both touch hooks short-circuit on isEnabled(): while disabled they return false before ViewPager
 * sees the event, so a drag is neither taken from child views nor turned into a page change.
 * Enabling the view again restores normal paging.
 */
package com.obvolio.www.hk258;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes while disabled (setEnabled(false)); setCurrentItem still works.
 */
public class DeactivatableViewPager extends ViewPager {

    public DeactivatableViewPager(Context context) {
        super(context);
    }

    public DeactivatableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
