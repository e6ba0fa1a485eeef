/*
 * The radio popup that MainActivity.showRadioPrefs fills. It is a TriggerPreferenceView, which
 * already lists, checks, saves and cancels; with no file among the values, Delete stays hidden.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceView extends TriggerPreferenceView {
    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
