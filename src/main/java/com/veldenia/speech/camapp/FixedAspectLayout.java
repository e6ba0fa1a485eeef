/*
 * A RelativeLayout that, once setAspectRatio has run, enlarges its measured width or height so its
 * own size matches width:height; until then the ratio is 0 and the parent's sizes pass through.
 * Children are still measured by super.onMeasure with the original specs.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class FixedAspectLayout extends RelativeLayout
{
    private static String TAG = "FixedAspectLayout";

    private float mAspectRatio = 0.f;

    public FixedAspectLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public FixedAspectLayout(Context context)
    {
        this(context, null);
    }

    public FixedAspectLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void setAspectRatio(int width, int height)
    {
        if (height == 0) {
            // With this ratio, w = h*ratio is chosen in practice, so a zero height gives a very
            // wide layout.
            mAspectRatio = 100000.f; // undefined, this is huge
        } else {
            mAspectRatio = (float) width / height;
        }

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        if(mAspectRatio > 0.f) {
            // Grows the short side rather than shrinking either side. A 1920x1080 spec at 4:3
            // gives 1920 > 1440, so h becomes 1920/1.333 = 1440; a 1080x1920 spec at 4:3 gives w =
            // 1920*1.333 = 2560.
            if (w > h*mAspectRatio)
                h = (int) (w/mAspectRatio);
            else
                w = (int) (h*mAspectRatio);
        }
        Log.d(TAG, "onMeasure w: " + w + " h: " + h);
        setMeasuredDimension(w, h);
    }

}
