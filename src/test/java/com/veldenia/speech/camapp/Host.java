package com.veldenia.speech.camapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the host supplies to the app under Robolectric: cameras, a preview surface, a microphone. */
public class Host {
    public static final int BACK = 0, FRONT = 1;
    public static final Mic MIC = new Mic();

    /** Adds a back and a front camera, and the microphone. */
    public static void setUp() {
        restoreSensors();
        configure(BACK, "auto,on,off,torch");
        configure(FRONT, null);
        MIC.clear();
        // On a device DCIM lies in the external storage directory, as FileProvider's paths expect.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getParentFile().toPath());
        ShadowAudioRecord.setSourceProvider(record -> {
            MIC.records.add(record);
            return MIC;
        });
    }

    /** ShadowCamera writes each display orientation into CameraInfo.orientation: this puts the sensors' back. */
    public static void restoreSensors() {
        addSensor(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addSensor(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    static void addSensor(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Gives the camera its parameters: sizes as ShadowCamera has them, a JPEG quality, focus, zoom and flash modes. */
    static void configure(int id, String flashModes) {
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        p.set("jpeg-quality", 85);
        p.set("focus-mode-values", "auto,continuous-video,continuous-picture");
        p.set("zoom-supported", "true");
        p.set("max-zoom", 3);
        p.set("zoom-ratios", "100,150,200,300");
        p.set("zoom", 0);
        if (flashModes == null) {
            p.remove("flash-mode-values");
            p.remove("flash-mode");
        } else {
            p.set("flash-mode-values", flashModes);
        }
        camera.setParameters(p);
        camera.release();
    }

    /** Starts the launcher activity as the manifest names it. */
    public static ActivityController<EulaActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.veldenia.speech.camapp");
        String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo.name;
        if (!name.equals(EulaActivity.class.getName()))
            throw new AssertionError("launcher is " + name);
        return Robolectric.buildActivity(EulaActivity.class, intent).setup();
    }

    /** Starts an activity from the intent another activity started, and hands over the preview surface. */
    public static <T extends Activity> ActivityController<T> follow(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (controller.get() instanceof MainActivity)
            giveSurface((MainActivity) controller.get());
        return controller;
    }

    public static void giveSurface(MainActivity activity) {
        TextureView preview = activity.findViewById(R.id.cameraPreview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    static ActivityController<MainActivity> main;

    /** Launches the app, agrees to the EULA and follows it to MainActivity; optionally closes the tutorial. */
    public static MainActivity startMain(boolean closeTutorial) {
        ActivityController<EulaActivity> eula = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        main = follow(MainActivity.class, shadowOf(eula.get()).getNextStartedActivity());
        if (closeTutorial)
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return main.get();
    }

    /** Pauses the camera screen if a test left it running, and stops an enrollment, so their threads end. */
    public static void tearDown() {
        if (main != null && main.get().enrollFragment != null)
            main.get().enrollFragment.stop();
        if (main != null && main.get().getLifecycle().getCurrentState()
                .isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
            main.pause();
        main = null;
    }

    public static void click(Dialog dialog, int which) {
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Clicks the radio option with the given text in the open popup, then OK. */
    public static void choose(Activity activity, int popupId, String option) {
        View popup = activity.findViewById(popupId);
        RadioGroup group = popup.findViewById(R.id.radioGroupTriggerPref);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            if (rb.getText().toString().trim().equals(option))
                rb.performClick();
        }
        popup.findViewById(R.id.buttonTriggerPrefOk).performClick();
        idle();
    }

    public static List<String> options(Activity activity, int popupId) {
        RadioGroup group = activity.findViewById(popupId).findViewById(R.id.radioGroupTriggerPref);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            texts.add(((RadioButton) group.getChildAt(i)).getText().toString().trim());
        return texts;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds, for at most the given seconds. */
    public static boolean waitFor(double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Microphone audio: queued loud bursts, zeros otherwise. */
    public static class Mic implements ShadowAudioRecord.AudioRecordSource {
        private byte[] audio = new byte[0];
        private int position;
        /** Every AudioRecord that has read from the microphone. */
        final java.util.Set<android.media.AudioRecord> records = java.util.concurrent.ConcurrentHashMap.newKeySet();

        synchronized void clear() {
            audio = new byte[0];
            position = 0;
            records.clear();
        }

        /** How many of them still record. */
        long recording() {
            return records.stream().filter(r -> r.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING).count();
        }

        /** Queues a burst of the given seconds, then half a second of quiet. */
        public synchronized void say(double seconds) {
            int loud = (int) (seconds * 16000), quiet = 8000;
            byte[] more = new byte[(loud + quiet) * 2];
            for (int i = 0; i < loud; i++) {
                short s = (short) ((i / 8) % 2 == 0 ? 12000 : -12000);
                more[2 * i] = (byte) s;
                more[2 * i + 1] = (byte) (s >> 8);
            }
            byte[] rest = Arrays.copyOfRange(audio, position, audio.length);
            audio = Arrays.copyOf(rest, rest.length + more.length);
            System.arraycopy(more, 0, audio, rest.length, more.length);
            position = 0;
        }

        public synchronized boolean heard() {
            return position >= audio.length;
        }

        @Override
        public synchronized int readInByteArray(byte[] b, int offset, int length, boolean blocking) {
            Arrays.fill(b, offset, offset + length, (byte) 0);
            int n = Math.min(length, audio.length - position);
            System.arraycopy(audio, position, b, offset, n);
            position += n;
            return length;
        }
    }
}
