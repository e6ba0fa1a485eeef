/*
 * Robolectric tests that drive phrase enrollment end to end through MainActivity and
 * EnrollFragment, speaking into the simulated microphone Host.MIC and checking the resulting
 * files, preferences, trigger lists and spotter model. Helpers build on each other: openEnrollment
 * reaches the enrollment screen, enterName confirms a name, record waits for the "SAY:" prompt
 * before speaking, and openMultipleMode/enrollInList do the same for the fragment's list mode.
 * Each test starts from Host.setUp and a fresh MainActivity, and Host.tearDown runs afterwards.
 * Several tests reset EnrollFragment and Enroll statics by reflection, so state carried between
 * runs in those statics is part of what they check.
 */
package com.veldenia.speech.camapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldenia.reference.enrollfragment.EnrollFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EnrollTest {
    MainActivity main;

    @Before
    public void setUp() {
        Host.setUp();
        // Every test works on this activity, so the enrollment helpers below need it started
        // first.
        main = Host.startMain(true);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    File enrolled(String file) {
        // Enrolled models live under files/enroll/enUS; a phrase name like "Ann Lee" is stored as
        // "Ann_Lee.snsr", with the space turned into an underscore.
        return new File(main.getFilesDir(), "enroll/enUS/" + file);
    }

    String phrase() {
        // Returns null when no phrase has been chosen yet; after an enrollment it holds the
        // model's absolute path, otherwise a bare model file name.
        return PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(R.string.pref_key_phrase), null);
    }

    /** From the phrase button through "Set your own phrase" to the enrollment screen. */
    View openEnrollment() {
        // Opens the trigger popup, picks the own-phrase option and confirms its intro dialog; the
        // fragment container must then be visible, and the view comes from the fragment tagged
        // "EnrollFragment".
        main.onPhraseClick(null);
        Host.choose(main, R.id.triggerPreferenceView, "Set your own phrase");
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set your own phrase", shadowOf(intro).getTitle().toString());
        Host.click(intro, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.enroll_fragment_container).getVisibility());
        return main.getSupportFragmentManager().findFragmentByTag("EnrollFragment").getView();
    }

    void enterName(View screen, String name) {
        EditText edit = screen.findViewById(R.id.username_edittext);
        edit.setText(name);
        // Sends IME_ACTION_DONE the way the keyboard would, and the idle that follows lets the
        // fragment's toast or instruction dialog appear before the caller checks it.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();
    }

    String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Says the phrase once its prompt shows. */
    void record(View screen, String name, double seconds) {
        assertTrue(Host.waitFor(6, () -> text(screen, R.id.instructions).equals("SAY: <" + name + ">")));
        ((TextView) screen.findViewById(R.id.instructions)).setText("");
        Host.MIC.say(seconds);
    }

    @Test
    public void enrollingATwoWordPhraseMakesItTheActiveTriggerAndCancellingTheNextKeepsTheChoice() {
        View screen = openEnrollment();
        // An empty name is refused with a toast, and the same screen stays open for the next try.
        enterName(screen, "");
        assertEquals("Please enter a unique name.", ShadowToast.getTextOfLatestToast());
        enterName(screen, "Ann Lee");
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enrollment", shadowOf(instructions).getTitle().toString());
        Host.click(instructions, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recording_layout).getVisibility());
        assertTrue(Host.waitFor(6, () -> text(screen, R.id.instructions).equals("SAY: <Ann Lee>")));
        // Assumes the container's background is a plain ColorDrawable; any other background type
        // makes this cast throw.
        int back = ((ColorDrawable) main.findViewById(R.id.enroll_fragment_container).getBackground()).getColor();
        EditText edit = screen.findViewById(R.id.username_edittext);
        for (int color : new int[]{((TextView) screen.findViewById(R.id.instructions)).getCurrentTextColor(),
                ((TextView) screen.findViewById(R.id.attempts)).getCurrentTextColor(),
                edit.getCurrentTextColor(), edit.getCurrentHintTextColor()})
            assertTrue(Color.alpha(color) / 255f * Math.abs(Color.luminance(color) - Color.luminance(back)) > 0.5);

        record(screen, "Ann Lee", 0.6);
        // The volume bar must pass 4000 while the phrase is being spoken, so it moves with the
        // audio level.
        assertTrue(Host.waitFor(2, () -> ((ProgressBar) screen.findViewById(R.id.volumebar)).getProgress() > 4000));
        assertTrue(Host.waitFor(6, () -> text(screen, R.id.attempts).equals("2 of 4")));
        // Together with the first attempt this makes four, matching the "of 4" count shown.
        for (int i = 0; i < 3; i++)
            record(screen, "Ann Lee", 0.6);

        assertTrue(Host.waitFor(10, () -> main.findViewById(R.id.enroll_fragment_container).getVisibility() == View.GONE));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.adaptationbar)).getProgress());
        assertEquals("Done.", ShadowToast.getTextOfLatestToast());
        assertTrue(enrolled("Ann_Lee.snsr").exists());
        // The active phrase preference stores the new model's absolute path rather than a bundled
        // model name.
        assertEquals(enrolled("Ann_Lee.snsr").getAbsolutePath(), phrase());
        assertTrue(main.enrolledTriggers.contains("Ann Lee"));
        assertEquals("Ann Lee", Host.options(main, R.id.triggerPreferenceView).get(0));

        main.closePopup();
        Phrasespot spotter = ReflectionHelpers.getField(main, "mPhrasespot");
        assertEquals(enrolled("Ann_Lee.snsr").getAbsolutePath(), spotter.getCurrentModelFile());
        // With the new model loaded, one spoken phrase must produce exactly one file in the media
        // folder.
        Host.MIC.say(0.6);
        assertTrue(Host.waitFor(5, () -> MainActivity.getOutputMediaDirectory().list() != null
                && MainActivity.getOutputMediaDirectory().list().length == 1));

        // A new screen cancelled before its name is confirmed changes nothing.
        main.onPhraseClick(null);
        // Picking a bundled trigger first, so the cancelled enrollment that follows has a known
        // choice to leave unchanged.
        Host.choose(main, R.id.triggerPreferenceView, "Take a photo");
        View next = openEnrollment();
        enterName(next, "Pickles");
        // Cancelling the instruction dialog does not end the screen; the cancel button below is
        // what closes it.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        next.findViewById(R.id.cancel_btn).performClick();
        Host.idle();
        assertEquals("take-a-photo.snsr", phrase());
        // The "-context" model of the earlier enrollment must survive the cancelled one.
        assertTrue(enrolled("Ann_Lee-context.snsr").exists());
        Host.main.pause();
        assertEquals(0, Host.MIC.recording()); // neither the finished enrollment nor the spotter holds the microphone
    }

    @Test
    public void aTooShortRecordingShowsTheGuidanceAndRecordingGoesOn() {
        View screen = openEnrollment();
        enterName(screen, "Bo");
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Only 0.1 s of speech, which the enrollment rejects as too short.
        record(screen, "Bo", 0.1);
        assertTrue(Host.waitFor(3, () -> "There were issues with the audio:".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        assertEquals("Say the whole phrase, clearly and not too fast.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Spoken directly rather than through record, so it does not wait for a new prompt after
        // the guidance dialog.
        Host.MIC.say(0.6);
        assertTrue(Host.waitFor(6, () -> text(screen, R.id.attempts).equals("2 of 4")));
    }

    @Test
    public void cancelAndBackDiscardTheUnfinishedPhrase() {
        View screen = openEnrollment();
        enterName(screen, "Cy");
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        record(screen, "Cy", 0.6);
        assertTrue(Host.waitFor(6, () -> text(screen, R.id.attempts).equals("2 of 4")));
        screen.findViewById(R.id.cancel_btn).performClick();
        Host.idle();
        assertEquals(View.GONE, main.findViewById(R.id.enroll_fragment_container).getVisibility());
        // Cancelling after one of four attempts leaves no enrolled user and no new trigger, and
        // the spotter model stays "cheese.snsr".
        assertTrue(EnrollFragment.getUsers().isEmpty());
        assertFalse(main.enrolledTriggers.contains("Cy"));
        assertEquals("cheese.snsr", ReflectionHelpers.getField(main, "mSpotterModel"));

        main.closePopup();
        openEnrollment();
        // Back closes an open enrollment screen just as the cancel button does.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.enroll_fragment_container).getVisibility());
    }

    @Test
    public void deleteRemovesAnEnrolledPhraseAndRefusesOneWithoutAFile() throws Exception {
        enrolled("").mkdirs();
        // "Dee Dee" gets a model file; "Ghost" is only listed in the preference set and has no
        // file.
        enrolled("Dee_Dee.snsr").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putStringSet(main.getString(R.string.pref_key_enrolled_model_set),
                new java.util.HashSet<>(java.util.Arrays.asList("Dee Dee", "Ghost"))).commit();
        // Pausing and resuming makes the activity read the preference set written above.
        Host.main.pause();
        Host.main.resume();
        main.onPhraseClick(null);
        View popup = main.findViewById(R.id.triggerPreferenceView);
        clickOption(popup, "Dee Dee");
        // The delete button shows once an enrolled phrase is selected.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.buttonTriggerPrefDelete).getVisibility());
        popup.findViewById(R.id.buttonTriggerPrefDelete).performClick();
        assertFalse(enrolled("Dee_Dee.snsr").exists());
        assertFalse(main.enrolledTriggers.contains("Dee Dee"));
        // Reads the preferences XML straight from disk, so the test proves the removal was written
        // out and not only held in memory.
        String saved = new String(java.nio.file.Files.readAllBytes(
                new File(main.getDataDir(), "shared_prefs/com.veldenia.speech.camapp_preferences.xml").toPath()));
        assertTrue(saved.contains("Ghost") && !saved.contains("Dee Dee")); // as the next start reads it

        main.onPhraseClick(null);
        clickOption(popup, "Ghost");
        // Deleting a phrase whose model file is missing shows the cannot-delete dialog and keeps
        // its entry.
        popup.findViewById(R.id.buttonTriggerPrefDelete).performClick();
        assertEquals(main.getString(R.string.cannot_delete_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(main.enrolledTriggers.contains("Ghost"));
    }

    void clickOption(View popup, String option) {
        android.widget.RadioGroup group = popup.findViewById(R.id.radioGroupTriggerPref);
        // Options are matched by content description, and every matching button is clicked.
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i).getContentDescription().equals(option))
                group.getChildAt(i).performClick();
    }

    /** EnrollFragment's own default mode, as a host of the library opens it. */
    View openMultipleMode() {
        // Frees the microphone from the spotter before the fragment starts recording.
        ReflectionHelpers.callInstanceMethod(main, "releasePhrasespot"); // the microphone is the enrollment's, as in onEnroll
        EnrollFragment fragment = new EnrollFragment();
        // An empty Bundle, with no mode arguments, leaves the fragment in its default
        // multiple-user list mode.
        fragment.setArguments(new android.os.Bundle());
        main.enrollFragment = fragment;
        main.findViewById(R.id.enroll_fragment_container).setVisibility(View.VISIBLE);
        // commitNow attaches the fragment right away, so getView below returns its layout rather
        // than null.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.enroll_fragment_container, fragment).commitNow();
        return fragment.getView();
    }

    void enrollInList(View screen, String name) {
        screen.findViewById(R.id.enroll_btn).performClick();
        enterName(screen, name);
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Four attempts make a complete enrollment, after which the fragment returns to its
        // enrolled list.
        for (int i = 0; i < 4; i++)
            record(screen, name, 0.6);
        assertTrue(Host.waitFor(10, () -> screen.findViewById(R.id.enrolled_list_layout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void multipleModeKeepsItsUsersAcrossARestartRefusesATakenNameAndDropsIncompleteOnes() throws Exception {
        enrollInList(openMultipleMode(), "Mia Rose");
        // Opened again, Enroll then cancel: nothing was being enrolled, so nobody is deleted.
        View again = openMultipleMode();
        again.findViewById(R.id.enroll_btn).performClick();
        again.findViewById(R.id.cancel_btn).performClick();
        // Names come back from getUsers in their underscore form.
        assertEquals(java.util.Arrays.asList("Mia_Rose"), EnrollFragment.getUsers());
        // An enrollment cut short before it was adapted, then a new process: the statics start over.
        java.nio.file.Files.write(enrolled("enUS-enrolled-all-context.snsr").toPath(), "user.Bob=2\n".getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        // These three static resets stand in for a new process, so the next screen rebuilds its
        // users from the files on disk.
        ReflectionHelpers.setStaticField(EnrollFragment.class, "userName", "unique_user_name");
        ReflectionHelpers.setStaticField(EnrollFragment.class, "mEnroll", null);
        ReflectionHelpers.setStaticField(Class.forName("com.veldenia.reference.enrollfragment.Enroll"), "session", null);

        View screen = openMultipleMode();
        android.widget.ListView list = screen.findViewById(R.id.enrolled_list);
        // The reloaded list keeps the complete user and drops the incomplete Bob.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Mia_Rose", list.getAdapter().getItem(0));
        assertEquals(java.util.Arrays.asList("Mia_Rose"), EnrollFragment.getUsers());
        assertEquals(main.getString(R.string.enrolledlist), text(screen, R.id.enrolled_list_title));

        screen.findViewById(R.id.enroll_btn).performClick();
        enterName(screen, "Zed");
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.cancel_btn).performClick(); // a run cut short: Zed is dropped
        screen.findViewById(R.id.enroll_btn).performClick();
        enterName(screen, "Mia Rose");
        // "Mia Rose" is refused as taken, since it matches the stored "Mia_Rose".
        assertEquals("Please enter a unique name.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.cancel_btn).performClick();
        assertEquals(java.util.Arrays.asList("Mia_Rose"), EnrollFragment.getUsers());
        enrollInList(screen, "Eve");
        String model = new String(java.nio.file.Files.readAllBytes(enrolled("enUS-enrolled-all.snsr").toPath()));
        // Each finished user is written into the combined model with a count of 4, one per
        // recording.
        assertTrue(model.contains("user.Mia_Rose=4") && model.contains("user.Eve=4"));
        assertEquals(2, list.getAdapter().getCount());

        // Idling lets the ListView lay out its rows, so getChildAt(0) below is not null.
        Host.idle();
        // Row 0 is Mia_Rose, so after the delete only Eve remains.
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // Runs the main looper one second ahead, so the delete finishes before the list is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(java.util.Arrays.asList("Eve"), EnrollFragment.getUsers());
        assertEquals(1, list.getAdapter().getCount());
    }
}
