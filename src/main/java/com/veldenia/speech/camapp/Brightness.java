/*
 * Overrides the screen brightness of one activity's window and remembers the value the window had
 * before the first override, so restoreOriginalBrightness can put it back.
 */
package com.veldenia.speech.camapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

public class Brightness {
    private static final String TAG = "Brightness";

    /**
     * Sentinel meaning no original value has been captured yet. While it is set,
     * restoreOriginalBrightness does nothing.
     */
    public final static float BRIGHTNESS_UNKNOWN = 777.0f;

    float originalBrightness = BRIGHTNESS_UNKNOWN;
    Activity mActivity;

    Brightness(Activity activity) {
        mActivity = activity;
    }
    
    public float getBrightness() {
        return mActivity.getWindow().getAttributes().screenBrightness;
    }

    public void setBrightness(float bright) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        // Only the first call captures the value, so later calls never overwrite the true
        // original.
        if (originalBrightness == BRIGHTNESS_UNKNOWN)
            originalBrightness = lp.screenBrightness;
        lp.screenBrightness = bright;
        mActivity.getWindow().setAttributes(lp);
        Log.d(TAG, "Brightness is now: " + getBrightness());
    }

    public void restoreOriginalBrightness(Context context) {
        // Goes through setBrightness, which leaves originalBrightness untouched because it is
        // already known.
        if (originalBrightness != BRIGHTNESS_UNKNOWN)
            setBrightness(originalBrightness);
    }
}
