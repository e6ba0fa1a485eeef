/*
 * Runs the app under Robolectric from its launcher, through the licence dialog, to the camera
 * screen. It checks the dialog's texts and that agreeing starts MainActivity, that the front
 * camera was the last one opened, and that the phrase spotter runs once the tutorial is closed.
 */
package com.veldenia.speech.camapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        // Registers the back and front cameras and the microphone source before each test, so that
        // Camera.open and AudioRecord have something to use.
        Host.setUp();
    }

    @Test
    public void agreeingOpensTheCameraScreenWithTheFrontCameraAndTheSpotter() {
        ActivityController<EulaActivity> eula = Host.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Voice Shutter Camera v1.0", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("END USER LICENSE AGREEMENT"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click left queued before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(eula.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Host.follow also calls the preview's surface listener with a 1080x1920 surface.
        MainActivity main = Host.follow(MainActivity.class, next).get();
        // Host.FRONT is 1 and Host.BACK is 0, so this checks that the last Camera.open was for the
        // front camera.
        assertEquals(Host.FRONT, ShadowCamera.getLastOpenedCameraId());
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take a photo with your voice", shadowOf(tutorial).getTitle().toString());
        tutorial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // mPhrasespot is private, so it is read by reflection once the tutorial has been closed.
        Phrasespot spotter = ReflectionHelpers.getField(main, "mPhrasespot");
        assertTrue(spotter.isRunning());
        // Pauses the camera screen before the test ends, as Host.tearDown does for screens started
        // through Host.startMain.
        main.onPause();
    }
}
