/*
 * Shows a popup that lets the user pick one value for a preference key from radio buttons and then
 * confirm it, cancel, or delete a trigger. addRadioOptions fills the list from parallel
 * description and value arrays, and checks the option saved in the default SharedPreferences.
 * Clicking an option records its value in mValue and shows Delete only if that value names an
 * existing file. OK either starts enrollment or saves mValue and asks MainActivity to refresh its
 * preferences; Cancel and Delete also hide the view and close the popup through MainActivity.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

public class TriggerPreferenceView extends LinearLayout implements View.OnClickListener {
    Button mButtonOk;
    Button mButtonCancel;
    Button mButtonDelete;
    private static String TAG = TriggerPreferenceView.class.getSimpleName();

    public TriggerPreferenceView(Context context) {
        super(context);
    }

    public TriggerPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriggerPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    MainActivity mMainActivity;

	/**
	 * Must run before any button is used; addRadioOptions calls it each time it fills the list,
	 * which also hides Delete until an option proves it is needed.
	 */
	void initButtons() {
        // main_activity is passed as 'context':
        mMainActivity = (MainActivity) getContext();

        mButtonOk = (Button) findViewById(R.id.buttonTriggerPrefOk);
        mButtonCancel = (Button) findViewById(R.id.buttonTriggerPrefCancel);
        mButtonDelete = (Button) findViewById(R.id.buttonTriggerPrefDelete);

        mButtonOk.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mButtonDelete.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonOk) {
            onClickPrefOk(v);
        } else if (v == mButtonCancel) {
            onClickPrefCancel(v);
        } else if (v == mButtonDelete){
            onClickPrefDelete(v);
        }
    }

    void setTitle(String title) {
        TextView view = (TextView) findViewById(R.id.textTriggerPrefTitle);
        view.setText(title);
    }

    void setSubtitle(String subtitle) {
        TextView view = (TextView) findViewById(R.id.textTriggerPrefSummary);
        view.setText(subtitle);
    }

    /**
     * mKey is the preference being edited; mValue stays null until the user clicks an option, so
     * pressing OK right away saves nothing.
     */
    String mKey;
    String mValue;

    /**
     * values must have at least as many entries as descs, since values is indexed by each
     * description's position.
     */
    void addRadioOptions(String key, String[] descs, String[] values, String defaultValue) {
        setVisibility(View.VISIBLE);

        Log.d(TAG, "addRadioOptionsToPopup");
        mKey = key;
        mValue = null;
        initButtons();
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroupTriggerPref);

        rg.removeAllViews();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
        String selected_value = prefs.getString(key, defaultValue);

        // RadioGroup treats NO_ID as no selection, so nothing is checked if no value matches the
        // saved preference.
        int checked_id = View.NO_ID;

        if (values.length == 0) {
            mButtonCancel.setVisibility(INVISIBLE);
        } else {
            mButtonCancel.setVisibility(VISIBLE);
        }

        int i = 0;
        for (String description : descs) {
            final String value = values[i];
            File file = new File(value);
            
            // Any existing file among the values makes Delete visible before the user clicks
            // anything.
            if (file.exists()){
                // show the "Delete trigger" button
                mButtonDelete.setVisibility(VISIBLE);
            }

            Log.d(TAG, "Description: " + description + " = " + value);

            RadioButton rb = new RadioButton(getContext());
            rb.setText(" "+description);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            // Ids start at 10000 plus the option's position, so each button gets its own id; the
            // Delete handler finds the checked button again by this id.
            rb.setId(10000 + i);
            
            if (value.equals(selected_value)) {
                checked_id = rb.getId();
            }

            rg.addView(rb);

            // The content description holds the description without the leading space added to the
            // visible text; onClickPrefDelete passes it to deleteEnrolledTrigger.
            rb.setContentDescription(description);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "clicked current_option: " + value);
                    mValue = value;
                    
                    File file = new File(mValue);
                    if (file.exists()){
                        // show the "Delete trigger" button
                        mButtonDelete.setVisibility(VISIBLE);
                    } else {
                        mButtonDelete.setVisibility(INVISIBLE);
                    }
                }
            });

            i++;
        }

        // Clearing first means the saved option is always checked fresh, even if the group had a
        // button with the same id checked before.
        rg.check(View.NO_ID); // clear the selected button
        rg.check(checked_id); // select the checked button
    }
    
    /**
     * Callback attached to the cancel button.  It hides the popup without saving.
     *
     * @param v View the item was clicked in
     */
    void onClickPrefCancel(View v) {
        Log.d(TAG, "Radio pref Cancel pressed");
        this.setVisibility(View.GONE);
        mMainActivity.closePopup();
    }

    /**
     * Callback for the OK button.  Either starts a new enrollment or stores
     * the selected value in the preferences.
     *
     * @param v view this event was clicked from
     */
    void onClickPrefOk(View v) {
        Log.d(TAG, "Radio pref OK pressed");

        // The value "enroll" starts enrollment instead of being stored, so it never lands in the
        // preferences.
        if (mValue != null) {
            if (mValue.equals("enroll")){
                mMainActivity.onEnroll();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
                SharedPreferences.Editor editor = prefs.edit();
                Log.i(TAG, "Setting " + mKey + " to " + mValue);
                editor.putString(mKey, mValue);
                // apply commits the change asynchronously, and updatePrefs is then called to have
                // the activity pick up the new value.
                editor.apply();

                mMainActivity.updatePrefs();
            }
        }

        this.setVisibility(View.GONE);
        mMainActivity.closePopup();
    }

    void onClickPrefDelete(View v) {
        Log.d(TAG, "Radio pref Delete pressed");

        this.setVisibility(View.GONE);
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroupTriggerPref);
        // Uses the radio group's checked button, not mValue, so deleting also works for the option
        // checked from the saved preference without any click.
        int selectedId = rg.getCheckedRadioButtonId();
        Button button = (Button) findViewById(selectedId);

        // nothing may be selected
        if (button != null) {
            mMainActivity.deleteEnrolledTrigger((String) button.getContentDescription());
        }
        // The preferences are refreshed and the popup closed even when no button was checked.
        mMainActivity.updatePrefs();
        mMainActivity.closePopup();
    }
}
