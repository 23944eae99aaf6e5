/*
 * Wraps ViewPager's two touch entry points so that a broken multi-touch event is reported as
 * unhandled instead of crashing.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the image preview. A multi-touch gesture on a page can leave ViewPager with a pointer
 * index it no longer has, and it throws IllegalArgumentException; such an event is dropped
 * instead.
 */
public class GalleryViewPager extends ViewPager {

    /**
     * The two-argument constructor is the one layout inflation calls, so the pager can be declared
     * in XML.
     */
    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false lets the page underneath keep the gesture; only this one event is
            // lost.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event is reported as not consumed, and later events of the same gesture are
            // still handled normally.
            return false;
        }
    }
}
