/*
 * A ViewPager whose swiping stays off until setPagingEnabled(true). While it is off, drag moves
 * are dropped so they never turn the page, and other actions still pass through ViewPager's own
 * handling.
 */
package com.cyrono.gommeme.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeViewPager extends ViewPager {
    /**
     * Defaults to false, so a new pager does not swipe.
     */
    private boolean pagingEnabled = false;

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With paging off this never intercepts, so children keep the touch stream. Events whose
     * MotionEventCompat.getActionMasked(ev) is not ACTION_MOVE still reach the pager when it would
     * intercept.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(pagingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        if(android.support.v4.view.MotionEventCompat.getActionMasked(ev) != MotionEvent.ACTION_MOVE) {
            if (super.onInterceptTouchEvent(ev)) {
                super.onTouchEvent(ev);
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(pagingEnabled) {
            return super.onTouchEvent(ev);
        }
        // With paging off, ACTION_MOVE returns false without reaching ViewPager, and other actions
        // go to the default handling.
        return android.support.v4.view.MotionEventCompat.getActionMasked(ev) != MotionEvent.ACTION_MOVE && super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
