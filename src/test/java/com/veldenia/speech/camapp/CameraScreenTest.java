/*
 * Robolectric tests of MainActivity as a user meets it: the camera it opens and how it sets it up,
 * pictures taken when a sound comes in through Host.MIC, the settings popups and what each choice
 * stores and changes, touch, pinch, fling and orientation handling, and the countdown. Each test
 * starts the screen through Host.startMain and reads private fields such as mCamera and
 * mPhrasespot by reflection. Saved pictures are read back from
 * MainActivity.getOutputMediaDirectory, and the main looper is idled by set times so posted work,
 * such as the settings bar's auto-hide, has run before each check.
 */
package com.veldenia.speech.camapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    MainActivity main;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    Camera camera() {
        // Read afresh on each call, so it follows a camera switch.
        return ReflectionHelpers.getField(main, "mCamera");
    }

    Phrasespot spotter() {
        // Read afresh on each call, so after a phrase change it is the new spotter, and null while
        // paused.
        return ReflectionHelpers.getField(main, "mPhrasespot");
    }

    String[] pictures() {
        // Sorted by name, so timestamped names come in time order and a burst's A, B, C in
        // sequence; an empty array when the folder does not exist, since File.list gives null
        // then.
        String[] names = MainActivity.getOutputMediaDirectory().list();
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    String toastText() {
        // The toast's custom view keeps its text in a String array field "lines"; joined with
        // newlines, as "Say 'Cheese'" and "   to take photo" in the first test.
        return String.join("\n", (String[]) ReflectionHelpers.getField(ShadowToast.getLatestToast().getView(), "lines"));
    }

    void choose(int popupId, String option) {
        Host.choose(main, popupId, option);
    }

    List<String> options(int popupId) {
        return Host.options(main, popupId);
    }

    String pref(int key) {
        // Values are stored as strings under the key the resource names; null when never chosen.
        return PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(key), null);
    }

    @Test
    public void cameraScreenOpensTheFrontCameraConfiguredAndNamesThePhrase() {
        // Starts on the front camera with the highest JPEG quality, 800-wide pictures, a 640-wide
        // preview and continuous focus, picture rotation 270 and display orientation 90, already
        // previewing.
        main = Host.startMain(true);
        assertEquals(Host.FRONT, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters p = camera().getParameters();
        assertEquals(100, p.getJpegQuality());
        assertEquals(800, p.getPictureSize().width);
        assertEquals(640, p.getPreviewSize().width);
        assertEquals("continuous-picture", p.getFocusMode());
        assertEquals(270, p.getInt("rotation"));
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertTrue(shadowOf(camera()).isPreviewing());

        // The phrase toast appears within a second of start and names the current phrase, Cheese.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Say 'Cheese'\n   to take photo", toastText());
    }

    @Test
    public void withoutACameraTheNoCameraDialogFinishes() {
        // With no camera reported, the start shows the No Camera dialog, whose OK finishes the
        // activity.
        ShadowCamera.clearCameraInfo();
        main = Host.startMain(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Camera", shadowOf(dialog).getTitle().toString());
        Host.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLoudBurstTakesAPictureAfterTheFirstRunTutorial() {
        // With false, the first-run tutorial is up and the spotter does not listen until it is
        // dismissed.
        main = Host.startMain(false);
        assertEquals("Take a photo with your voice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(spotter().isRunning());
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        Host.MIC.say(0.6);
        // One burst gives exactly one picture, named IMG_ with an 8-digit date and a 6-digit time.
        assertTrue(Host.waitFor(5, () -> pictures().length == 1));
        assertTrue(pictures()[0].matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        File picture = new File(MainActivity.getOutputMediaDirectory(), pictures()[0]);
        // The picture is handed to the media scanner by broadcast, and the tutorial is marked as
        // not to show again.
        assertTrue(Host.waitFor(2, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                        && Uri.fromFile(picture).equals(i.getData()))));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean(main.getString(R.string.pref_tutorial_show), true));

        Host.main.pause(); // audio focus comes back, e.g. after a call, while the app is in the background
        shadowOf(main.getSystemService(android.media.AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest
                .getOnAudioFocusChangeListener().onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        // Gaining focus while paused does not bring a spotter back.
        assertEquals(null, spotter());
    }

    @Test
    public void delayTimerCountsDownThenTakesThePicture() {
        main = Host.startMain(true);
        // Delay choices are none, 3 and 5 seconds.
        main.onDelayTimerClick(null);
        assertEquals(Arrays.asList("No delay", "3 seconds", "5 seconds"), options(R.id.preferenceView));
        choose(R.id.preferenceView, "3 seconds");
        assertEquals(3, MainActivity.getTriggerDelay());

        Host.MIC.say(0.6);
        // The countdown image appears within 3 seconds with no picture yet; the picture follows
        // within 6 more.
        assertTrue(Host.waitFor(3, () -> ((android.widget.ImageView) main.findViewById(R.id.countdownView)).getDrawable() != null));
        assertEquals(0, pictures().length);
        assertTrue(Host.waitFor(6, () -> pictures().length == 1));

        // The countdown is left on countdown_0, which shows nothing.
        assertEquals(R.drawable.countdown_0, (int) ReflectionHelpers.getField(main, "oldImageResource"));
        // Every pixel of countdown_0 has alpha 0, so the last frame leaves the preview clear.
        Bitmap cleared = BitmapFactory.decodeResource(main.getResources(), R.drawable.countdown_0);
        for (int x = 0; x < cleared.getWidth(); x++)
            for (int y = 0; y < cleared.getHeight(); y++)
                assertEquals(0, Color.alpha(cleared.getPixel(x, y)));
    }

    /**
     * On a 360dp phone held upright, sideways either way and upright again, every control lies
     * on the screen, upright, and a finger on its centre reaches it.
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    public void everySettingsButtonAnswersItsOwnTouchOnAPhone() throws Exception {
        main = Host.startMain(true);
        // The activity is locked to portrait, so the controls, not the layout, answer a turn of
        // the phone.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, // the layout itself does not turn
                main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
        // The burst, flash and brightness buttons each carry a shown, non-empty text label as the
        // second child of their parent.
        for (int id : new int[] {R.id.burst_button, R.id.flash_button, R.id.bright_button}) {
            TextView word = (TextView) ((ViewGroup) main.findViewById(id).getParent()).getChildAt(1);
            assertTrue(word.isShown() && word.getText().length() > 0);
        }
        List<View> buttons = new ArrayList<>(), clicked = new ArrayList<>();
        // Breadth-first walk of the settings bar collecting its eight ImageButtons.
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singleton(main.findViewById(R.id.tight_settings)));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof ImageButton)
                buttons.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                views.add(((ViewGroup) v).getChildAt(i));
        }
        assertEquals(8, buttons.size());
        Collections.reverse(buttons); // the settings button, which hides the bar, last
        View gallery = main.findViewById(R.id.button_gallery), change = main.findViewById(R.id.button_ChangeCamera);
        buttons.addAll(Arrays.asList(gallery, change)); // switching the camera sets the angle anew
        // Wraps each click listener so the test records which view a touch reached, then runs the
        // app's own handler.
        for (View b : buttons) {
            View.OnClickListener handler = shadowOf(b).getOnClickListener();
            b.setOnClickListener(v -> { clicked.add(v); handler.onClick(v); });
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the bar's auto-hide
        View screen = main.getWindow().getDecorView();
        // Sideways one way, the other, then upright; at each angle every button is checked in
        // turn.
        for (int angle : new int[] {90, 270, 0}) {
            main.handleOrientationChange(angle);
            for (View b : buttons) {
                // Reopens the settings bar when a popup or the settings button hid it, so every
                // button is reachable.
                if (main.findViewById(R.id.settings_bar).getVisibility() != View.VISIBLE) { // a popup hid it
                    main.onSettingsButton(null);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                String name = b.getContentDescription() + " at " + angle;
                // Over 100 pixels wide and shown, so a finger can hit it.
                assertTrue(name + " shows", b.getWidth() > 100 && b.isShown());
                // All four corners must land inside the decor view after mapping; rounding to
                // whole pixels absorbs float error.
                for (float[] corner : new float[][] {{0, 0}, {b.getWidth(), 0}, {0, b.getHeight()}, {b.getWidth(), b.getHeight()}}) {
                    float[] at = onScreen(b, corner[0], corner[1]); // a turn of 360 is off by a trace
                    assertTrue(name + " lies on the screen", Math.round(at[0]) >= 0 && Math.round(at[0]) <= screen.getWidth()
                            && Math.round(at[1]) >= 0 && Math.round(at[1]) <= screen.getHeight());
                }
                if (b == gallery || b == change) {
                    // The rotations of the button and all its parents add up to the opposite of
                    // the device angle: 270 at 90, 90 at 270, 0 at 0; the modulo lets 360 count as
                    // 0.
                    float turn = 0;
                    for (Object v = b; v instanceof View; v = ((View) v).getParent())
                        turn += ((View) v).getRotation();
                    assertEquals(name, (360 - angle) % 360, turn % 360, 0);
                }
                float[] at = onScreen(b, b.getWidth() / 2f, b.getHeight() / 2f);
                // A down and an up 50 ms later at the button's mapped centre; the last recorded
                // click must be this button, so no other view catches the touch.
                main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
                main.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
                Host.idle();
                assertEquals(name, b, clicked.get(clicked.size() - 1));
                // Closes a popup the click opened before the next button.
                if (main.findViewById(R.id.popup_container).getVisibility() == View.VISIBLE)
                    main.onBackPressed();
                if (ShadowAlertDialog.getLatestAlertDialog() != null) // the empty gallery's notice
                    ShadowAlertDialog.getLatestAlertDialog().dismiss();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        // Ten buttons at three angles each make 30 clicks.
        assertEquals(30, clicked.size());
    }

    /** Maps a point of a view to the screen through the place and the turn of it and each parent. */
    static float[] onScreen(View view, float x, float y) {
        // At each level the view's matrix applies its rotation, scale and translation, then its
        // left and top move the point into the parent; the loop stops at the first parent that is
        // not a View. For an unturned view at left 10, top 20 inside an unturned root at 0, 0, the
        // point (0, 0) maps to (10, 20).
        float[] at = {x, y};
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            ((View) v).getMatrix().mapPoints(at);
            at[0] += ((View) v).getLeft();
            at[1] += ((View) v).getTop();
        }
        return at;
    }

    @Test
    public void burstModeTakesThreePicturesLabelledAToC() {
        main = Host.startMain(true);
        // With burst mode on, one burst gives three pictures whose names end in A, B and C; a
        // second click turns it off.
        main.findViewById(R.id.burst_button).performClick();
        assertEquals("Burst mode on", toastText());

        Host.MIC.say(0.6);
        assertTrue(Host.waitFor(6, () -> pictures().length == 3));
        String[] names = pictures();
        assertTrue(names[0].endsWith("A.jpg") && names[1].endsWith("B.jpg") && names[2].endsWith("C.jpg"));

        main.findViewById(R.id.burst_button).performClick();
        assertEquals("Burst mode off", toastText());
    }

    @Test
    public void brightnessButtonTogglesFullWindowBrightness() {
        main = Host.startMain(true);
        main.findViewById(R.id.bright_button).performClick();
        // Full brightness 1.0 while on; off restores BRIGHTNESS_OVERRIDE_NONE, leaving brightness
        // to the system.
        assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("Screen extra bright", toastText());
        main.findViewById(R.id.bright_button).performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("Default screen brightness", toastText());
    }

    @Test
    public void flashPopupListsThisCamerasModesAndTheChoiceIsKeptPerCamera() {
        main = Host.startMain(true);
        // The front camera here has no flash, so the popup shows only that notice and no choices.
        main.onFlashClick(null);
        assertEquals("This camera has no flash.", ((TextView) main.findViewById(R.id.preferenceView)
                .findViewById(R.id.textTriggerPrefSummary)).getText().toString());
        assertTrue(options(R.id.preferenceView).isEmpty());
        main.onBackPressed();

        // The back camera lists its own modes; the choice is stored under flash_ plus the camera
        // id, applied to the camera and shown by the button's icon.
        main.onSwitchClick(null);
        main.onFlashClick(null);
        assertEquals(Arrays.asList("auto", "on", "off", "torch"), options(R.id.preferenceView));
        choose(R.id.preferenceView, "torch");
        assertEquals("torch", PreferenceManager.getDefaultSharedPreferences(main).getString("flash_" + Host.BACK, null));
        assertEquals("torch", camera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flare_white_36dp,
                shadowOf(((ImageButton) main.findViewById(R.id.flash_button)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sensitivityChoiceIsSavedAndPicksItsOffsets() {
        main = Host.startMain(true);
        main.onSensitivityClick(null);
        // High is stored as "2" and sets the offset to 45 and the threshold to 0.12.
        choose(R.id.preferenceView, "High");
        assertEquals("2", pref(R.string.pref_key_senstivity));
        assertEquals(45.0, (double) ReflectionHelpers.getField(main, "udtOffset"), 0);
        assertEquals(0.12, (double) ReflectionHelpers.getField(main, "udtSVThreshold"), 0);
    }

    @Test
    public void inactivityTimeoutLetsTheScreenSleepAndOpensTheGallery() {
        main = Host.startMain(true);
        main.onTimeoutClick(null);
        // One minute is stored as "1".
        choose(R.id.preferenceView, "1 minute");
        assertEquals("1", pref(R.string.pref_key_timeout));

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Timing: 40 s idle, a tap, 40 s more leaves only 40 s since the tap, so the screen stays
        // on and no gallery opens; 21 s later it is 61 s, past the minute, so keep-on is cleared
        // and the gallery opens, here empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        ((CameraPreview) main.findViewById(R.id.cameraPreview)).mTapListener.onTap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue((main.getWindow().getAttributes().flags & keepOn) != 0);
        assertFalse(main.getString(R.string.gallery_empty).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
        assertEquals(main.getString(R.string.gallery_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void phraseChoiceIsSavedAndTheSpotterReloads() {
        main = Host.startMain(true);
        Phrasespot before = spotter();
        main.onPhraseClick(null);
        // Three built-in phrases and a choice to set one's own.
        assertEquals(Arrays.asList("Cheese", "Take a photo", "Snap it now", "Set your own phrase"),
                options(R.id.triggerPreferenceView));
        // Choosing stores the model file name and replaces the spotter: the new one runs with that
        // model and the old one has stopped.
        choose(R.id.triggerPreferenceView, "Take a photo");
        assertEquals("take-a-photo.snsr", pref(R.string.pref_key_phrase));
        assertEquals("take-a-photo.snsr", spotter().getCurrentModelFile());
        assertTrue(spotter() != before && spotter().isRunning() && !before.isRunning());
    }

    @Test
    public void switchOpensTheOtherCamera() {
        main = Host.startMain(true);
        // The back camera takes display orientation 90 and picture rotation 90; a second click
        // returns to the front camera.
        main.findViewById(R.id.button_ChangeCamera).performClick();
        assertEquals(Host.BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertEquals(90, camera().getParameters().getInt("rotation"));
        main.findViewById(R.id.button_ChangeCamera).performClick();
        assertEquals(Host.FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void pinchZoomPicksTheClosestRatioAndStaysInRange() {
        main = Host.startMain(true);
        CameraPreview preview = main.findViewById(R.id.cameraPreview);
        // A pinch of 1.6 picks zoom index 1 and one of 10 picks index 3.
        preview.mPinchListener.onPinch(1.6f);
        assertEquals(1, camera().getParameters().getZoom());
        preview.mPinchListener.onPinch(10f);
        assertEquals(3, camera().getParameters().getZoom());
        // The accumulated zoom was clamped to 3x, so halving it lands on 1.5x rather than 8x.
        preview.mPinchListener.onPinch(0.5f);
        assertEquals(1, camera().getParameters().getZoom());
    }

    @Test
    public void settingsBarHidesAfterResumeAndFollowsButtonTapAndFlings() {
        // The bar shows on start and hides itself within 4 seconds; the settings button and a
        // fling right show it, a tap and a fling from the left edge hide it, each checked a second
        // later.
        main = Host.startMain(true);
        View bar = main.findViewById(R.id.settings_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, bar.getVisibility());

        main.onSettingsButton(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bar.getVisibility());
        CameraPreview preview = main.findViewById(R.id.cameraPreview);
        preview.mTapListener.onTap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
        preview.mFlingListener.onFlingRight();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bar.getVisibility());
        preview.mFlingListener.onFlingLeftEdge();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backClosesAnOpenPopupElseLeaves() {
        // Back first hides an open popup, INVISIBLE rather than GONE, and only the next back
        // finishes.
        main = Host.startMain(true);
        main.onTimeoutClick(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.popup_container).getVisibility());
        main.onBackPressed();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.popup_container).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void orientationSnapsToQuartersAndSetsThePictureRotationPerFacing() {
        main = Host.startMain(true);
        Host.restoreSensors();
        // 50 snaps to the nearest quarter, 90, and the front camera's picture rotation becomes
        // 180; 320 snaps to 0 with rotation 270; an unknown reading keeps 0.
        main.handleOrientationChange(50);
        assertEquals(90, main.getDeviceOrientation());
        assertEquals(180, camera().getParameters().getInt("rotation"));
        Host.restoreSensors();
        main.handleOrientationChange(320);
        assertEquals(0, main.getDeviceOrientation());
        assertEquals(270, camera().getParameters().getInt("rotation"));
        main.handleOrientationChange(MainActivity.OrientationUnknown);
        assertEquals(0, main.getDeviceOrientation());

        // On the back camera, 200 snaps to 180 and gives rotation 270.
        main.onSwitchClick(null);
        Host.restoreSensors();
        main.handleOrientationChange(200);
        assertEquals(270, camera().getParameters().getInt("rotation"));
    }

    @Test
    public void pictureSizeIsTheLargestAndPreviewTheClosestAspectThenTheLargest() {
        // The back camera's size lists are set before the activity opens it. The picture is the
        // largest by area: 1920x1080 is 2,073,600 pixels, over 1600x1200's 1,920,000. Of the
        // previews, 960x540 and 1280x720 share that 16:9 aspect, and the larger wins.
        Camera back = Camera.open(Host.BACK);
        Camera.Parameters p = back.getParameters();
        p.set("picture-size-values", "1600x1200,1920x1080,640x480");
        p.set("preview-size-values", "640x480,960x540,1280x720,800x600");
        back.setParameters(p);
        back.release();
        main = Host.startMain(true);
        main.onSwitchClick(null);
        assertEquals("1920x1080", camera().getParameters().get("picture-size"));
        assertEquals("1280x720", camera().getParameters().get("preview-size"));
    }

    @Test
    public void countdownShowsTheDigitOfTheSecondsLeftAndPulses() {
        main = Host.startMain(true);
        View countdown = main.findViewById(R.id.countdownView);
        // 2.5 seconds left shows the digit 3, so part seconds round up, and just after a change
        // the image is near full opacity; 4.5 shows 5, and a time already passed shows
        // countdown_0.
        main.showCountdown(System.currentTimeMillis() + 2500);
        assertEquals(R.drawable.countdown_3, (int) ReflectionHelpers.getField(main, "oldImageResource"));
        assertEquals(1.0, countdown.getAlpha(), 0.05);
        main.showCountdown(System.currentTimeMillis() + 4500);
        assertEquals(R.drawable.countdown_5, (int) ReflectionHelpers.getField(main, "oldImageResource"));
        main.showCountdown(0);
        assertEquals(R.drawable.countdown_0, (int) ReflectionHelpers.getField(main, "oldImageResource"));
    }
}
