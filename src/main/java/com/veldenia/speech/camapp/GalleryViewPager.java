/*
 * ViewPager whose swiping can be turned off with setPagingEnabled. When paging is off, or the base
 * class throws IllegalArgumentException while handling a touch, the event is reported as not
 * handled and not intercepted, so it passes on to other views.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {
    /**
     * Paging is on until setPagingEnabled(false) is called.
     */
    private boolean isPagingEnabled = true;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.isPagingEnabled) {
            try {
            	return super.onTouchEvent(ev);
            }
            catch (IllegalArgumentException e) {
            	// Treat the event as unhandled.
            }
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.isPagingEnabled) {
            try {
            	return super.onInterceptTouchEvent(ev);
            }
            catch (IllegalArgumentException e) {
            	// Treat the event as not intercepted.
            }
        }

        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }
}
