/*
 * Adds a flag that stops this ViewPager from changing pages by swipe. When the flag is set, it
 * neither intercepts nor handles touches, and it reports that it cannot scroll horizontally, so
 * only setCurrentItem moves between pages.
 */
package com.elvotia.app.activity.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off. With paging disabled only setCurrentItem changes
 * the visible page; touches still reach the page content.
 */
public class CustomViewPager extends ViewPager {
    private boolean pagingDisabled = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingDisabled(boolean pagingDisabled) {
        this.pagingDisabled = pagingDisabled;
    }

    public boolean isPagingDisabled() {
        return pagingDisabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingDisabled) {
            // Returning false leaves the event unconsumed, so it goes back up to the parent
            // instead of dragging the pager.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (pagingDisabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Parents that ask whether this view can scroll sideways get false while paging is
        // disabled, so they may handle horizontal swipes themselves.
        return !pagingDisabled && super.canScrollHorizontally(direction);
    }
}
