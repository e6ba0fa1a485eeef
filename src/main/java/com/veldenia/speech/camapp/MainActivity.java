/*
 * Runs a camera screen that takes a photo when a spoken phrase is heard. A Phrasespot spotter
 * posts messages to MainHandler, which either shoots at once or starts a RunTriggerShutter
 * countdown thread, and the JPEG callback saves each frame on a RunSavePic thread and chains
 * further shots for a three-frame burst. Settings live in the default SharedPreferences:
 * updatePrefs reads them into fields and statics, then restarts the spotter and refreshes the
 * preview, while the popup radio lists write them. onResume opens the camera and the spotter, and
 * onPause releases the camera, the spotter, the countdown thread, the orientation listener and the
 * upload thread. Device orientation is kept in static fields that the touch-mapping helpers share,
 * and it drives picture rotation, preview rotation and the counter-rotation of buttons, overlays
 * and popups.
 */
package com.veldenia.speech.camapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.veldenia.reference.enrollfragment.EnrollFragment;
import com.veldenia.speech.snsr.Snsr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends FragmentActivity {
    private static String TAG = "MainActivity";

    /**
     * Mirrors the burst preference. updatePrefs sets it, onBurstClick reads it to decide the
     * toggle, and the picture callback reads it to pick file suffixes.
     */
    private static boolean BurstMode = false;
    /**
     * Device orientation snapped to 0, 90, 180 or 270, or OrientationUnknown before the first
     * reading. It is static so that getX, getStartX and getY can read it without an instance.
     */
    private static int mDeviceOrientation = MainActivity.OrientationUnknown;
    /**
     * Rotation in degrees written into the JPEG through Camera.Parameters.setRotation, derived in
     * handleOrientationChange.
     */
    private static int mPictureOrientation = MainActivity.OrientationUnknown;
    /**
     * Angle passed to setDisplayOrientation for the live preview.
     */
    private static int mPreviewOrientation = MainActivity.OrientationUnknown;
    /**
     * Parsed from the trigger-delay preference by updatePrefs. Zero makes a trigger shoot at once;
     * any other value sends it through RunTriggerShutter.
     */
    private static int TriggerDelay = 0;
    /**
     * Set in onCreate to the newest instance, and used as the Context for toasts and for resources
     * in getNavBarHeight.
     */
    public static MainActivity TheMainActivity;
    /**
     * Cleared in onCreate and set in onStop, so it is true once the newest instance has left the
     * screen.
     */
    public static boolean NeedsRecreate = false;
    public final static String HOCKEYAPP_APP_ID = "YOUR_HOCKEYAPP_APP_ID";

    /**
     * -1 marks that no orientation is known yet. handleOrientationChange ignores it, and it is
     * also the value the orientation listener reports when the device lies flat.
     */
    public static final int OrientationUnknown = -1;

    /**
     * useCamera tries these in order and sets the first one the camera supports. If the camera
     * supports neither, the focus mode stays as the camera had it.
     */
    static final String[] PreferredFocusModes = {
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
    };

    /**
     * The current spotter. It is null after releasePhrasespot and is rebuilt by restartPhrasespot.
     */
    private Phrasespot mPhrasespot;

    // Camera objects begin
    private String mSpotterModel = null;
    /**
     * The open camera, or null before useCamera succeeds and after releaseCamera. Only one is open
     * at a time.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Rebuilt for each opened camera in useCamera. Its callback writes the files and advances the
     * burst.
     */
    private Camera.PictureCallback mJpegCallback;
    private Camera.ShutterCallback mShutterCallback;
    private OrientationEventListener mOrientationEventListener;
    /**
     * -1 until a facing is chosen. doResume then picks the front camera, and the value survives
     * recreation through the instance state bundle.
     */
    private int mCameraFacing = -1;
    /**
     * Zoom factor built up from pinches; for example 1.0 times a factor of 1.5 gives 1.5.
     * decideZoom clamps it to the camera's ratio range, and it is reset to 1.0 when a camera
     * opens.
     */
    private float mZoom = 1.0f;
    /**
     * Shots still to take in the current burst. takeBurst sets it to 3 or 1, and the picture
     * callback counts it down.
     */
    private int mBurstPictures = 0;
    /**
     * Loaded from the preferences with a default of true, and switched off for good once a picture
     * is taken.
     */
    private boolean mShowTutorial = false;
    /**
     * Spotter timeout in seconds. updatePrefs sets it from the preference, which is in minutes,
     * times 60, so the starting value of 300 matches a 5-minute setting.
     */
    private int mTimeoutSeconds = 300;


    /**
     * The offset and the threshold are picked by the sensitivity preference index from two
     * parallel resource arrays in updatePrefs.
     */
    private double udtOffset = 37.5;
    private double udtSVThreshold = 0.18;

    View mPreviewHolder;
    ImageView mShadeView;
    ImageView mCountdownView;
    ImageButton mButtonSwitch;
    ImageButton mButtonGallery;
    boolean wasPaused = false;
    TriggerPreferenceView mTriggerPreferenceView;
    PreferenceView mPreferenceView;
    ViewGroup mPreferenceContainer;
    /**
     * True while a radio popup is shown. closePopup and onBackPressed use it to close the popup
     * instead of leaving the screen.
     */
    boolean mPopupViewOpen;
    /**
     * The settings bar state as last toggled by showHideSettings. It is set before the bar's
     * animation ends.
     */
    private boolean mSettingsHidden = false;
    /**
     * MainHandler bound to this activity. All cross-thread and delayed UI work is posted through
     * it.
     */
    Handler messageHandler;
    /**
     * Non-null while a delayed shutter thread is held. MainHandler ignores triggers while it is
     * set.
     */
    RunTriggerShutter mTriggerShutter;
    /**
     * Display names of enrolled phrases, with spaces rather than underscores. doResume loads them,
     * and enrolling or deleting writes them back.
     */
    Set<String> enrolledTriggers;
    EnrollFragment enrollFragment;

    /**
     * The orientation the shade bitmap was last drawn for. setShade redraws the bitmap only when
     * this differs.
     */
    int mShadeOrientation = OrientationUnknown;

    /**
     * Id of the open camera. It keys the per-camera flash preference and is read by
     * handleOrientationChange.
     */
    private int mCameraId;
    Brightness mBrightness;

    /**
     * Kept as a field so that onDestroy can abandon focus with the same listener that requested
     * it.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Sets the shared instance pointer, the message handler and the upload context before onResume
     * starts anything that posts messages. It then requests audio focus so the focus listener can
     * stop and restart spotting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Milliseconds before the phrase reminder toast appears on a fresh start.
        final int delay = 1000;
        Log.d(TAG, "onCreate()");
        NeedsRecreate = false;
        TheMainActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Snsr.init(this);
        messageHandler = new MainHandler(this);
        DataUpload.setContext(this);
        mBrightness = new Brightness(this);
        // Runs only on a fresh start. After a recreation the saved bundle is non-null and the
        // reminder is skipped.
        if (savedInstanceState == null) {
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    showPhraseBeingUsed();
                }
            }, delay);
        }
        AppRater.app_launched(this);

        afChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        // Spotting needs the microphone, so it stops on any loss of focus and
                        // restarts when full focus returns while the screen is in front.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            Log.d(TAG, "focusChange releasePhrasespot");
                            releasePhrasespot();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN
                                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            Log.d(TAG, "focusChange restartPhrasespot");
                            restartPhrasespot();
                        }
                    }
                };

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // API 26 and up take an AudioFocusRequest. Older levels use the listener overload with the
        // same stream and gain type.
        if (Build.VERSION.SDK_INT >= 26) {
            am.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                    .setOnAudioFocusChangeListener(afChangeListener).build());
        } else {
            am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Keeps the chosen camera facing across recreation under the key cameraFacing.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("cameraFacing", mCameraFacing);
    }

    /**
     * Runs after onStart and before onResume, so doResume opens the saved facing instead of the
     * default front camera.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        mCameraFacing = savedInstanceState.getInt("cameraFacing");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        doResume();
    }

    /**
     * Frees what doResume takes: the spotter and its microphone, the camera, the shutter thread,
     * the orientation listener and the upload thread.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        wasPaused = true;

        releasePhrasespot();

        // The camera is stopped and released only when one is open; with no camera found there
        // is none, and the activity still pauses and finishes.
        if (mCamera != null) {
            mCamera.stopPreview();
            releaseCamera();
        }

        // The thread is interrupted and then joined so it cannot post more countdown or burst
        // messages after the pause. showCountdown(0) then shows the countdown_0 image.
        if (mTriggerShutter != null) {
            mTriggerShutter.interrupt();
            try {
                mTriggerShutter.join();
            } catch (InterruptedException e) {
                // just proceed on
            }
            mTriggerShutter = null;
            showCountdown(0);
        }

        if (mOrientationEventListener != null)
            mOrientationEventListener.disable();

        DataUpload dataUpload = DataUpload.getDataUpload();
        if (dataUpload != null)
            dataUpload.stop();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        NeedsRecreate = true;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
    }

    /**
     * Reopens what onPause released, and the order matters. The views, mPreview included, are
     * found before useCamera, because useCamera calls updatePrefs, which refreshes the preview and
     * starts the spotter with the model it reads.
     */
    void doResume() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // A copy: the store's own set must not change, or putStringSet finds nothing new to save.
        enrolledTriggers = new HashSet<String>(prefs.getStringSet(
                getString(R.string.pref_key_enrolled_model_set),
                new HashSet<String>()));
        // Dismisses any popup left open from before the pause.
        closePopup();

        LinearLayout settingsBar = (LinearLayout) findViewById(R.id.settings_bar);
        // If the settings bar is showing, it slides away on its own after three seconds.
        if (settingsBar.getVisibility() == View.VISIBLE) {
        	final int settingsLongerDelay = 3000;  // how long to display settings
        	messageHandler.postDelayed(new Runnable() {
        		public void run() { showHideSettings(); }  // auto-hide the displayed settings
        	}, settingsLongerDelay);
        }

        // Keeps the screen on while spotting. A timeout message clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPreview = (CameraPreview) findViewById(R.id.cameraPreview);
        mPreviewHolder = findViewById(R.id.cameraPreviewHolder);
        mShadeView = (ImageView) findViewById(R.id.shadeView);
        mCountdownView = (ImageView) findViewById(R.id.countdownView);
        mButtonSwitch = (ImageButton) findViewById(R.id.button_ChangeCamera);
        mButtonGallery = (ImageButton) findViewById(R.id.button_gallery);

        if (mCameraFacing == -1) { // Default to front
            mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        useCamera(mCameraFacing);
        // Assigned again here so a callback exists even when useCamera found no camera.
        mJpegCallback = getPictureCallback();

        // A tap resets the spotter's timeout, closes any popup, hides the settings bar if it is
        // shown and repeats the phrase reminder.
        mPreview.setOnTapListener(new OnTapListener() {
            public void onTap() {
                Log.d(TAG, "Reset timeout from onTap");
                restartPhrasespot();
                if (mPopupViewOpen) {
                    closePopup();
                }
                if (!mSettingsHidden) {
                    showHideSettings();
                }
                showPhraseBeingUsed();
            }
        });
        // A general fling opens the gallery, and a right fling shows the hidden settings bar. A
        // fling from the left edge hides the bar if it is shown, and otherwise opens the gallery.
        mPreview.setOnFlingListener(new OnFlingListener() {
            public void onFling() {
                startGallery();
            }

            public void onFlingRight() {
                if (mSettingsHidden) {
                    showHideSettings();
                }
            }

            public void onFlingLeftEdge() {
                if (!mSettingsHidden) {
                    showHideSettings();
                } else {
                    startGallery();
                }
            }
        });
        // decideZoom turns the pinch scale into an index into getZoomRatios, which is the form
        // setZoom takes; a result of -1 leaves the zoom as it is. Any pinch also resets the
        // spotter's timeout.
        mPreview.setOnPinchListener(new OnPinchListener() {
            public void onPinch(float scaleFactor) {
                if (mCamera == null)
                    return;
                Camera.Parameters params = mCamera.getParameters();
                if (!params.isZoomSupported()) {
                    Log.e(TAG, "No zoom supported.");
                    return;
                }
                List<Integer> zoomRatios = params.getZoomRatios();
                int zoom = decideZoom(scaleFactor, zoomRatios);
                if (zoom != -1) {
                    params.setZoom(zoom);
                    Log.d(TAG, "Internal zoom is now: " + mZoom);
                    Log.d(TAG, "Camera zoom is: " + params.getZoom());
                    mCamera.setParameters(params);
                }
                Log.d(TAG, "Reset timeout from onPinchListener");
                restartPhrasespot();
            }
        });
        // Only logs the moment of capture.
        mShutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                Log.w(TAG, "SHUTTER");
            }
        };
        listenForOrientationEvents();

        Log.d(TAG, "restart phrasespot from onResume");
        restartPhrasespot();

        DataUpload.getDataUpload().startThread();

        // The spotter is stopped while the tutorial is shown, so a trigger cannot fire under the
        // dialog. Either OK or cancel restarts it.
        if (mShowTutorial) {
            Log.d(TAG, "Tutorial");
            mPhrasespot.stop();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.tutorial_string)
                    .setTitle(R.string.tutorial_title)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            restartPhrasespot();
                        }
                    })
                    .setPositiveButton(R.string.got_it,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    restartPhrasespot();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    public void onSettingsButton(View v) {
        showHideSettings();
    }

    public void onGalleryButton(View v) {
        startGallery();
    }

    /**
     * Confirms with a dialog, then shows EnrollFragment in its container for one phrase, using the
     * bundled asset model path. When the fragment finishes, each user name becomes a stored
     * phrase, and the last one becomes the active trigger.
     */
    public void onEnroll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enroll_title);
        builder.setMessage(R.string.enroll_instructions);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        findViewById(R.id.enroll_fragment_container).setVisibility(View.VISIBLE);

                        if (findViewById(R.id.enroll_fragment_container) != null) {
                            enrollFragment = new EnrollFragment();
                            Bundle extras = new Bundle();
                            extras.putString("ENROLL_MODEL", "assets/models/udt-enUS.snsr");
                            extras.putInt("ENROLL_MODE", EnrollFragment.MODE_SINGLE);

                            enrollFragment.setFragmentEventListener(new EnrollFragment.FragmentEventListener() {
                                public void onFragmentFinished(EnrollFragment fragment) {
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(MainActivity.this);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    // Names arrive with underscores. For example, my_phrase is
                                    // stored as "my phrase" and its model path ends in
                                    // /enroll/enUS/my_phrase.snsr. With several users, the last
                                    // one written wins the phrase preference.
                                    for (String phrase : EnrollFragment.getUsers()) {
                                        phrase = phrase.replace("_", " ");
                                        enrolledTriggers.add(phrase);
                                        edit.putString(getResources().getString(R.string.pref_key_phrase),
                                                getEnrolledDir().getAbsolutePath()
                                                        + "/" + phrase.replace(" ", "_") + ".snsr");
                                    }
                                    edit.putStringSet(
                                            getString(R.string.pref_key_enrolled_model_set),
                                            enrolledTriggers);
                                    // commit writes synchronously, so updatePrefs, called right
                                    // after, reads the new phrase and set.
                                    edit.commit();
                                    updatePrefs();
                                    findViewById(R.id.enroll_fragment_container).setVisibility(View.GONE);
                                    onPhraseClick(null);    // show the trigger phrase list
                                }
                            });

                            releasePhrasespot();    // release the trigger spotter before enrolling
                            enrollFragment.setArguments(extras);
                            // replace swaps out any earlier enroll fragment in the container; the
                            // fragment is tagged with its class name.
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.enroll_fragment_container, enrollFragment,
                                            enrollFragment.getClass().getSimpleName())
                                    .commit();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();

    }

    /**
     * Turns the shade off, then hands GalleryActivity every file path in the output directory,
     * newest first.
     */
    void startGallery() {
        sendActivityMessage(ActivityMessage.MSG_SHADE_OFF);
        Intent gallery = new Intent(this, GalleryActivity.class);
        File dir = MainActivity.getOutputMediaDirectory();
        File[] files = dir.listFiles();
        // listFiles gives null when the directory does not exist yet. An empty or missing
        // directory shows the empty-gallery dialog instead.
        if (files == null || files.length == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.gallery_empty);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            ArrayList<String> fileNames = new ArrayList<String>();
            for (File f : files) {
                fileNames.add(f.getAbsolutePath());
            }

            // Names made by getOutputMediaFile hold a yyyyMMdd_HHmmss stamp, so sorting and then
            // reversing puts the newest first. Within one burst, C comes before B and A.
            Collections.sort(fileNames);
            Collections.reverse(fileNames);
            gallery.putExtra(GalleryActivity.EXTRA_IMAGE_FILES, GalleryActivity.getString(fileNames));
            startActivity(gallery);
        }
    }

    /**
     * Opens the launcher home screen, which puts this activity in the background.
     */
    void goHome() {
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * Reads each setting from the default preferences into fields and statics and updates the
     * toolbar icons to match. It then restarts the spotter and refreshes the preview. It runs on
     * every camera switch and after each toggle, so it has to hold up when repeated.
     */
    public void updatePrefs() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The stored value must be a decimal string. The default "0" means immediate shooting.
        String ds = prefs.getString(getString(R.string.pref_key_trigger_delay), "0");
        TriggerDelay = Integer.parseInt(ds);
        Log.i(TAG, "Trigger delay is now " + TriggerDelay);

        // Flash is tracked per-camera
        String flashKey = getString(R.string.pref_key_flash) + "_" + mCameraId;
        // The key is the flash key plus "_" and the camera id, so camera 1 uses the suffix _1.
        // This matches the key onFlashClick builds from CameraPreview.CameraId. null means no mode
        // is saved.
        CameraPreview.FlashMode = prefs.getString(flashKey, null);
        Log.i(TAG, "Flash mode is now " + CameraPreview.FlashMode);

        final String spotterPrefKey = getString(R.string.pref_key_phrase);
        // Either the path of an enrolled .snsr file or the name of a model under the assets folder
        // models/.
        mSpotterModel = prefs.getString(spotterPrefKey, getString(R.string.pref_phrase_default));
        try {
            // A little hack here to defend against bad saved settings
            // for assets, reinit from Sensory models
            File enrolledModel= new File(mSpotterModel);
            // An existing file is taken as it is. Otherwise the name must open as an asset. Any
            // IOException resets the preference to the default model and commits it, so the bad
            // value is not read again.
            if(enrolledModel.exists()){
                Log.d(TAG, "Enrolled model is:" + enrolledModel.getAbsolutePath());
            }
            else {
                String modelFile = "models/" + mSpotterModel;
                InputStream is = getAssets().open(modelFile);
                if (is != null) {
                    is.close();
                } else {
                    throw new IOException("File not found: " + modelFile);
                }
            }
        } catch (IOException e) {
            // pick usable default
            SharedPreferences.Editor edit = prefs.edit();
            mSpotterModel = getString(R.string.pref_phrase_default);
            edit.putString(spotterPrefKey, mSpotterModel);
            edit.commit();
        }
        Log.i(TAG, "Phrase model is now " + mSpotterModel);

        ImageButton b = (ImageButton) findViewById(R.id.flash_button);
        // The icon follows the mode, and null counts as off. A mode outside these four leaves the
        // icon unchanged.
        if(CameraPreview.FlashMode == null || CameraPreview.FlashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
            b.setImageResource(R.drawable.ic_flash_off_white_36dp);
        else if(CameraPreview.FlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
                    b.setImageResource(R.drawable.ic_flash_auto_white_36dp);
        else if (CameraPreview.FlashMode.equals(Camera.Parameters.FLASH_MODE_ON))
                    b.setImageResource(R.drawable.ic_flash_on_white_36dp);
        else if(CameraPreview.FlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
                    b.setImageResource(R.drawable.ic_flare_white_36dp);

        // Stored in minutes; for example "5" becomes 300 seconds.
        mTimeoutSeconds = Integer.parseInt(prefs.getString(
                getString(R.string.pref_key_timeout),
                getString(R.string.pref_timeout_default))) * 60;
        Log.i(TAG, "Timeout is now " + mTimeoutSeconds + " seconds.");

        // The sensitivity value is an index into both arrays. For example, index 2 takes the third
        // offset and the third threshold, so both arrays must be longer than the stored index.
        int sens = Integer.parseInt(prefs.getString(
                getString(R.string.pref_key_senstivity),
                getString(R.string.pref_senstivity_default)));
        String[] offs = getResources().getStringArray(
                R.array.senstivityPrefOffsetValues);
        String[] sv = getResources().getStringArray(
                R.array.senstivityPrefSVValues);
        udtOffset = Double.parseDouble(offs[sens]);
        udtSVThreshold = Double.parseDouble(sv[sens]);

        ImageButton bBurst = (ImageButton) findViewById(R.id.burst_button);
        // BurstMode is refreshed here, so onBurstClick's next toggle sees the stored value.
        BurstMode = prefs.getBoolean(getString(R.string.pref_key_burst), false);
        if (BurstMode)
            bBurst.setImageResource(R.drawable.ic_burst_mode_white_36dp);
        else
            bBurst.setImageResource(R.drawable.ic_image_white_36dp);
        Log.i(TAG, "Burst mode is now " + BurstMode);

        ImageButton bBright = (ImageButton) findViewById(R.id.bright_button);
        boolean isBright = prefs.getBoolean(getString(R.string.pref_key_bright),
                false);
        // Bright mode passes 1 to Brightness; otherwise it passes -1.
        if (isBright) {
            bBright.setImageResource(R.drawable.ic_brightness_high_white_36dp);
            mBrightness.setBrightness(1f);
        } else {
            bBright.setImageResource(R.drawable.ic_brightness_auto_white_36dp);
            mBrightness.setBrightness(-1f);
        }
        Log.i(TAG, "Brightness is now " + isBright);

        // Defaults to true, so the tutorial shows until takePicture clears it.
        mShowTutorial = prefs.getBoolean(
                getString(R.string.pref_tutorial_show), true);

        // Restarting picks up a changed model or timeout. mPreview must already be set, as
        // doResume does before it calls useCamera.
        restartPhrasespot();
        // Flash mode could have changed, so refresh camera with preview
        mPreview.refreshCamera(mCamera);
    }

    /**
     * Scales the running zoom by the pinch factor and returns the index of the supported ratio
     * closest to it, measured as 1 minus the smaller of the two quotients. For example, mZoom 1.0
     * and factor 1.5 give 1.5; ratios 100, 150 and 200 (1.0, 1.5, 2.0) then give differences of
     * 0.33, 0 and 0.25, so the result is index 1.
     */
    private int decideZoom(float scaleFactor, List<Integer> zoomRatios) {
        if (zoomRatios == null || zoomRatios.size() == 0) {
            Log.e(TAG, "No zoom supported.");
            return -1;
        }
        mZoom *= scaleFactor;
        float maxZoom = 0;
        float minZoom = 0;
        // Any real difference is below 1, so the first ratio always becomes the first candidate.
        float minDiff = 1000;
        int bestZoom = 0;
        for (int z = 0; z < zoomRatios.size(); z++) {
            float zoomAmt = zoomRatios.get(z) / 100f;
            // Zero stands for "not set yet" in both bounds.
            if (minZoom == 0 || minZoom > zoomAmt)
                minZoom = zoomAmt;
            if (maxZoom == 0 || maxZoom < zoomAmt)
                maxZoom = zoomAmt;
            float ratio = Math.min(mZoom / zoomAmt, zoomAmt / mZoom);
            float diff = 1.0f - ratio;
            if (diff < minDiff) {
                minDiff = diff;
                bestZoom = z;
            }
        }
        // Clamping happens after the choice, so the next pinch starts from inside the range. For
        // example, a factor that pushes mZoom to 5.0, with 2.0 as the top ratio, picks the top
        // index and stores 2.0.
        if (mZoom < minZoom)
            mZoom = minZoom;
        if (mZoom > maxZoom)
            mZoom = maxZoom;
        return bestZoom;
    }

    /**
     * Returns the first camera with the wanted facing. If none faces that way it falls back to
     * camera 0, and it returns -1 only when there are no cameras at all.
     */
    private int findCameraWhichFaces(int camFacing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        int theCamId = -1;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (theCamId == -1)
                theCamId = i;
            if (info.facing == camFacing) {
                theCamId = i;
                break;
            }
        }
        return theCamId;
    }

    /**
     * Toggles the settings bar. Hiding slides it left by its own width while fading it out, and
     * sets it GONE when the animation ends. Showing makes it visible at alpha 0 and slides it back
     * to x 0. mSettingsHidden flips at once, before either animation ends.
     */
    private void showHideSettings() {

        sendActivityMessage(ActivityMessage.MSG_SHADE_OFF);
        closePopup();

        final LinearLayout v = (LinearLayout) findViewById(R.id.settings_bar);
        if (v.getVisibility() == View.VISIBLE) {
            mSettingsHidden = true;
            v.animate().translationX(-v.getWidth()).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(View.GONE);
                        }
                    });
        } else {
            mSettingsHidden = false;
            v.setVisibility(View.VISIBLE);
            v.setAlpha(0.0f);
            v.animate().translationX(0.0f).alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Maps built-in model values to display names from two parallel arrays, and maps an existing
     * enrolled file to its name without .snsr; for example, a path ending in my_phrase.snsr gives
     * my_phrase. Any other model gives null.
     */
    String getModelDescription(String model) {
        HashMap<String, String> map = new HashMap<String, String>();

        String[] values = getResources().getStringArray(R.array.phrasePrefValues);
        String[] entries = getResources().getStringArray(R.array.phrasePrefArray);
        for (int i = 0; i < values.length; i++) {
            map.put(values[i], entries[i]);
        }
        File enrolledModel = new File(model);
        if(enrolledModel.exists()){
            map.put(model, enrolledModel.getName().replaceAll("\\.snsr$", ""));
        }
        return map.get(model);
    }

    /**
     * Shows "Say ..." with the current model's name in a toast view built for rotation. Nothing is
     * shown until a model has been read.
     */
    private void showPhraseBeingUsed() {
        if (mSpotterModel != null) {
            String name = getModelDescription(mSpotterModel);
            Toast toast = new Toast(TheMainActivity);
            RotatedToastView toastSimple = new RotatedToastView(
                    "Say '" + name + "'\n   to take photo", TheMainActivity);
            toast.setView(toastSimple);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void onSwitchClick(View view) {
        switchCamera();
        restartPhrasespot();
    }

    public void onDelayTimerClick(View view) {
        Log.d(TAG, "In onDelayTimer");
        showRadioPrefs(getString(R.string.pref_key_trigger_delay),
                getString(R.string.pref_trigger_delay_title),
                getString(R.string.pref_trigger_delay_summary),
                getStringArray(R.array.triggerDelayPrefArray),
                getStringArray(R.array.triggerDelayPrefValues), "0");
    }

    /**
     * The values here are the index strings that updatePrefs uses to pick the offset and the
     * threshold.
     */
    public void onSensitivityClick(View view) {
        Log.d(TAG, "In onSensitivity");
        showRadioPrefs(getString(R.string.pref_key_senstivity),
                getString(R.string.pref_senstivity_title),
                getString(R.string.pref_senstivity_summary),
                getStringArray(R.array.senstivityPrefArray),
                getStringArray(R.array.senstivityPrefIndexValues), "0");
    }

    public void onTimeoutClick(View view) {
        Log.d(TAG, "In onTimeoutClick");
        showRadioPrefs(getString(R.string.pref_key_timeout),
                getString(R.string.pref_timeout_title),
                getString(R.string.pref_timeout_summary),
                getStringArray(R.array.timeoutPrefArray),
                getStringArray(R.array.timeoutPrefValues),
                getString(R.string.pref_timeout_default));
    }

    /**
     * Builds two index-aligned arrays for the trigger list. Enrolled phrases and their model paths
     * come first, then the built-in models, then a "Set your own phrase" entry whose value is
     * "enroll". Enrolled entries follow HashSet order.
     */
    public void onPhraseClick(View view) {
        Log.d(TAG, "In onPhraseClick");
        ArrayList<String> models = new ArrayList<>(enrolledTriggers);
        ArrayList<String> files = new ArrayList<>(models.size());

        for (String name : models) {
            // Spaces in the display name turn back into underscores for the file name, the reverse
            // of onEnroll.
            files.add(getEnrolledDir().getAbsolutePath()
                    + "/" + name.replace(" ", "_") +  ".snsr");
        }
        models.addAll(Arrays.asList(getStringArray(R.array.phrasePrefArray)));
        models.add("Set your own phrase");
        String[] descriptions = models.toArray(new String[models.size()]);
        files.addAll(Arrays.asList(getStringArray(R.array.phrasePrefValues)));
        files.add("enroll");
        String[] modelFiles = files.toArray(new String[files.size()]);
        showTriggerPrefs(getString(R.string.pref_key_phrase),
                getString(R.string.pref_phrase_title),
                getString(R.string.pref_phrase_summary), descriptions,
                modelFiles, getString(R.string.pref_phrase_default));
    }

    /**
     * Offers the current camera's supported flash modes, each used as both label and value, under
     * the same per-camera key that updatePrefs reads. With no modes the list is empty and the
     * caption says there is no flash.
     */
    public void onFlashClick(View view) {
        Log.d(TAG, "In onFlashClick");

        String flashKey = getString(R.string.pref_key_flash) + "_" + CameraPreview.CameraId;
        String flashVal = CameraPreview.FlashMode;

        String[] flashModes = new String[0];
        if (CameraPreview.FlashModes != null) {
            flashModes = new String[CameraPreview.FlashModes.length];
            for (int i = 0; i < flashModes.length; i++)
                flashModes[i] = CameraPreview.FlashModes[i].toString();
        }

        String caption = flashModes.length == 0 ?
            getString(R.string.no_flash) : getString(R.string.pref_flash_summary);
        showRadioPrefs(flashKey, getString(R.string.pref_flash_title), caption,
                flashModes, flashModes, flashVal);
    }

    String[] getStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    /**
     * Back always hides the enroll container and tells an existing fragment it is done. It then
     * closes an open popup, and leaves the activity only when no popup is open.
     */
    @Override
    public void onBackPressed() {
        findViewById(R.id.enroll_fragment_container).setVisibility(View.GONE);
        if(enrollFragment != null)
            enrollFragment.onDone();
        if (mPopupViewOpen)
            closePopup();
        else
            super.onBackPressed();
    }

    /**
     * Follows the same steps as showRadioPrefs but fills the TriggerPreferenceView, which is the
     * list used for phrases.
     */
    void showTriggerPrefs(String prefKey, String title, String subTitle,
            String[] descriptions, String[] values, String defaultVal) {
        if (!mSettingsHidden)
            showHideSettings();
        if (mPopupViewOpen)
            closePopup();
        ViewGroup popup = showPreferenceView();
        mTriggerPreferenceView = (TriggerPreferenceView) popup.findViewById(R.id.triggerPreferenceView);
        mTriggerPreferenceView.setTitle(title);
        mTriggerPreferenceView.setSubtitle(subTitle);
        mTriggerPreferenceView.addRadioOptions(prefKey, descriptions, values,
                defaultVal);
        mPopupViewOpen = true;
    }

    /**
     * Hides the settings bar and closes any open popup first, so only one popup view is live. It
     * then sizes and rotates the container and fills the radio list for the given key.
     */
    void showRadioPrefs(String prefKey, String title, String subTitle,
            String[] descriptions, String[] values, String defaultVal) {
        if (!mSettingsHidden)
            showHideSettings();
        if (mPopupViewOpen)
            closePopup();
        ViewGroup popup = showPreferenceView();
        mPreferenceView = (PreferenceView) popup.findViewById(R.id.preferenceView);
        mPreferenceView.setTitle(title);
        mPreferenceView.setSubtitle(subTitle);
        mPreferenceView.addRadioOptions(prefKey, descriptions, values,
                defaultVal);
        mPopupViewOpen = true;
    }

    /**
     * Sizes the popup as a square of 90% of the short screen side, capped at half the long side;
     * for example, 1080 by 1920 gives min(972, 960) = 960. It then turns the popup to match the
     * device, pivoting on its center.
     */
    ViewGroup showPreferenceView() {
        mPreferenceContainer = (ViewGroup) findViewById(R.id.popup_container);
        mPreferenceContainer.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mPreferenceContainer
                .getLayoutParams();
        int w = mPreferenceContainer.getRootView().getWidth();
        int h = mPreferenceContainer.getRootView().getHeight();
        int min = Math.min(w, h);
        int max = Math.max(w, h);
        int size = min * 9 / 10;
        int halfMax = max / 2;
        size = (size < halfMax) ? size : halfMax;
        p.width = size;
        p.height = size;
        mPreferenceContainer.setLayoutParams(p);

        // Counter-rotation: a device at 90 gives 270, and a device at 0 gives 360, which is the
        // same as no turn.
        mPreferenceContainer.setRotation(360 - mDeviceOrientation);
        mPreferenceContainer.setPivotX(size / 2f);
        mPreferenceContainer.setPivotY(size / 2f);
        return mPreferenceContainer;
    }

    /**
     * Hides the preference views and clears the open flag only when a popup is marked open, but
     * always makes the container invisible, so it can be called when nothing is shown.
     */
    public void closePopup() {
        Log.d(TAG, "Close popup");
        ViewGroup popup = (ViewGroup) findViewById(R.id.popup_container);
        if (mPopupViewOpen) {
            mPopupViewOpen = false;
            if (mPreferenceView != null)
                mPreferenceView.setVisibility(View.GONE);
            mPreferenceView = null;
            if (mTriggerPreferenceView != null)
                mTriggerPreferenceView.setVisibility(View.GONE);
            mTriggerPreferenceView = null;
        }
        popup.setVisibility(View.INVISIBLE);
    }

    /**
     * Flips the burst preference based on the current BurstMode, saves it and reloads all settings
     * so the icon and BurstMode follow. apply updates the in-memory values at once, so updatePrefs
     * reads the new value even before the disk write ends.
     */
    public void onBurstClick(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(TheMainActivity);
        SharedPreferences.Editor edit = prefs.edit();
        final String pref = getString(R.string.pref_key_burst);
        String prompt;
        if (BurstMode) {
            edit.putBoolean(pref, false);
            prompt = "Burst mode off";
        } else {
            edit.putBoolean(pref, true);
            prompt = "Burst mode on";
        }
        edit.apply();
        updatePrefs();

        Toast toast = new Toast(TheMainActivity);
        RotatedToastView toastSimple = new RotatedToastView(prompt,
                TheMainActivity);
        toast.setView(toastSimple);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Unlike onBurstClick, this reads the stored flag itself rather than a field, then toggles it
     * the same way.
     */
    public void onBrightClick(View v) {

        final String key = getString(R.string.pref_key_bright);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(TheMainActivity);
        boolean isBright = prefs.getBoolean(key, false);
        SharedPreferences.Editor edit = prefs.edit();
        String prompt;
        if (isBright) {
            edit.putBoolean(key, false);
            prompt = "Default screen brightness";
        } else {
            edit.putBoolean(key, true);
            prompt = "Screen extra bright";
        }
        edit.apply();
        updatePrefs();

        Toast toast = new Toast(TheMainActivity);
        RotatedToastView toastSimple = new RotatedToastView(prompt,
                TheMainActivity);
        toast.setView(toastSimple);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * A trigger gives three shots in burst mode and one otherwise. The picture callback counts
     * them down.
     */
    void takeBurst() {
        if (BurstMode) {
            mBurstPictures = 3;
        } else {
            mBurstPictures = 1;
        }
        takePicture();
    }

    /**
     * The first picture switches the tutorial off for good. The shade goes fully opaque while
     * capturing, and the JPEG callback clears it. If takePicture throws, including when no camera
     * is open, the shade is cleared here instead.
     */
    void takePicture() {
        try {
            if (mShowTutorial) {
                mShowTutorial = false;
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(getString(R.string.pref_tutorial_show), false);
                edit.apply();
            }
            setShade(1.0f);
            mCamera.takePicture(mShutterCallback, null, mJpegCallback);
        } catch (Exception e) {
            Log.e(TAG, "Taking picture failed: " + e.getMessage());
            setShade(0.0f);
        }
    }

    /**
     * Any facing other than front switches to front, so the toggle always lands on front or back.
     */
    public void switchCamera() {
        sendActivityMessage(ActivityMessage.MSG_SHADE_OFF);
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            useCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        } else {
            useCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    /**
     * Releases the current camera before opening another, since only one can be open. The id is
     * stored before updatePrefs because the flash key is built from it, and the zoom restarts at
     * 1.0. If there is no camera, a non-cancelable dialog finishes the activity.
     */
    void useCamera(int camFacing) {
        releaseCamera();
        final int cameraId = findCameraWhichFaces(camFacing);
        if (cameraId >= 0) {
            mCamera = Camera.open(cameraId);
            mCameraId = cameraId;
            CameraPreview.CameraId = cameraId;
            mZoom = 1.0f;
            mCameraFacing = camFacing;
            mJpegCallback = getPictureCallback();
            updatePrefs();

            // First enable shutter sound
            boolean enabled = false;
            // enableShutterSound exists from API 17; below that the flag stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // enableShutterSound returns whether the change succeeded.
                enabled = mCamera.enableShutterSound(true);
            }
            Log.i(TAG, "Shutter sounds enabled = " + enabled);

            // Next, set preferred focus mode
            Camera.Parameters params = mCamera.getParameters();
            List<String> modes = params.getSupportedFocusModes();
            Log.i(TAG, "Focus modes: " + TextUtils.join(", ", modes));
            // Stops at the first supported mode, so continuous picture wins over continuous video
            // when both exist.
            for (String focusMode : PreferredFocusModes) {
                if (modes.contains(focusMode)) {
                    Log.i(TAG, "Setting focus mode to: " + focusMode);
                    params.setFocusMode(focusMode);
                    mCamera.setParameters(params);
                    break;
                }
            }
            // Applies rotation for the newly opened camera at once, without waiting for a sensor
            // event.
            setOrientation();
        } else {
            new AlertDialog.Builder(this).setTitle("No Camera")
                    .setMessage("No camera was found. This application cannot run.")
                    .setCancelable(false)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        }

    }

    /**
     * True when the package manager declares any camera feature.
     */
    private boolean hasCamera(Context context) {
        PackageManager manager = context.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Builds the JPEG callback that drives a burst. Each picture clears the shade, gets a name
     * suffix and is saved on its own RunSavePic thread. The callback then either schedules the
     * next shot 100 ms later through MSG_SHUTTER or ends with MSG_BURST_DONE.
     */
    private Camera.PictureCallback getPictureCallback() {
        return new Camera.PictureCallback() {

            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                sendActivityMessage(ActivityMessage.MSG_SHADE_OFF);
                String suffix = "";
                if (BurstMode) {
                    // The suffix follows the shots left: 3 gives A, 2 gives B and 1 gives C.
                    // Single shots get no suffix.
                    switch (mBurstPictures) {
                        case 3:
                            suffix = "A";
                            break;
                        case 2:
                            suffix = "B";
                            break;
                        case 1:
                            suffix = "C";
                            break;
                        default:
                            break;
                    }
                }

                File picFile = getOutputMediaFile(suffix);
                // If the directory cannot be made, the frame is dropped, but the count below still
                // advances so the burst finishes.
                if (picFile != null) {
                    Thread thread = new RunSavePic(messageHandler, picFile, data);
                    thread.start();
                }

                // Counts down, then chains: starting from 3 this gives A, B, C and then
                // MSG_BURST_DONE.
                if (mBurstPictures > 0)
                    --mBurstPictures;
                if (mBurstPictures > 0) {
                    sendActivityMessage(ActivityMessage.MSG_SHUTTER,
                                        100);    // Next photo shutter
                }
                else {
                    sendActivityMessage(ActivityMessage.MSG_BURST_DONE);
                }
            }
        };
    }

    /**
     * Pictures go in a fixed subfolder of the public DCIM directory, and startGallery reads the
     * same folder.
     */
    public static File getOutputMediaDirectory() {
        File root = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(root, "VoiceSelfie");
    }

    /**
     * Create a File for saving an image
     */
    public static File getOutputMediaFile(String suffix) {
        // Creates the directory if needed and returns null if that fails. The file itself is not
        // created here.
        File mediaStorageDir = getOutputMediaDirectory();
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        // The US locale keeps the stamp in ASCII digits. The suffix keeps apart the shots of one
        // burst, which are often taken within the same second.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                + timeStamp + suffix + ".jpg");
        Log.i(TAG, "Output file will be: " + mediaFile.toString());
        return mediaFile;
    }

    /**
     * Clearing the field makes later null checks skip the released camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Stops and drops the spotter; restartPhrasespot later builds a new one.
     */
    private void releasePhrasespot() {
        if (mPhrasespot != null) {
            mPhrasespot.stop();
            mPhrasespot = null;
        }
    }

    public static int getTriggerDelay() {
        return TriggerDelay;
    }

    /**
     * Resets the cached orientations so that handleOrientationChange cannot skip the update as
     * unchanged. It then passes in the current display rotation in degrees, which is already on
     * the 90-degree grid.
     */
    void setOrientation() {
        mDeviceOrientation = OrientationUnknown;
        mPictureOrientation = OrientationUnknown;
        // Determine current display rotation setting
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                handleOrientationChange(0);
                break;
            case Surface.ROTATION_90:
                handleOrientationChange(90);
                break;
            case Surface.ROTATION_180:
                handleOrientationChange(180);
                break;
            case Surface.ROTATION_270:
                handleOrientationChange(270);
                break;
        }
    }

    /**
     * The listener is built once and kept. Each resume enables it again after onPause disabled it,
     * but only when the device can sense orientation.
     */
    void listenForOrientationEvents() {
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(this,
                    SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    handleOrientationChange(orientation);
                }
            };
        }

        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    /**
     * Snaps a raw angle to the nearest quarter turn and, if it changed, restarts the spotter. It
     * then sets the JPEG rotation and the preview rotation, and counter-rotates the buttons, the
     * settings panel and any open popup. It needs an open camera.
     */
    public void handleOrientationChange(int deviceOrientation) {
        if (deviceOrientation == OrientationUnknown)
            return;
        // Adding 45 and then truncating to a multiple of 90 rounds to the nearest quarter: 44
        // becomes 0, 45 becomes 90 and 300 becomes 270. 350 gives 360, which the modulo turns into
        // 0.
        deviceOrientation = 45 + deviceOrientation;
        deviceOrientation = 90 * (deviceOrientation / 90);
        deviceOrientation = deviceOrientation % 360;
        if (deviceOrientation == mDeviceOrientation)
            return;
        restartPhrasespot();

        // Calculate outputOrientation
        mDeviceOrientation = deviceOrientation;
        Log.d(TAG, "Device orientation is now: " + mDeviceOrientation);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras subtract the device angle: a sensor at 270 with the device at 90 gives
            // 180. A back camera adds it, so a sensor at 90 with the device at 90 gives 180.
            mPictureOrientation = (cameraInfo.orientation - deviceOrientation + 360) % 360;
        } else { // back-facing
            mPictureOrientation = (cameraInfo.orientation + deviceOrientation) % 360;
        }
        Log.d(TAG, "Media output orientation is now: " + mPictureOrientation);
        Camera.Parameters params = mCamera.getParameters();
        params.setRotation(mPictureOrientation);
        mCamera.setParameters(params);

        // Set preview orientation
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front sensor at 270 gives a preview angle of 90. A back sensor's
            // angle is used as it is.
            mPreviewOrientation = 360 - cameraInfo.orientation;
        } else {
            mPreviewOrientation = cameraInfo.orientation;
        }
        mCamera.setDisplayOrientation(mPreviewOrientation);
        Log.d(TAG, "Preview orientation is now: " + mPreviewOrientation);

        mButtonSwitch.setRotation(360 - mDeviceOrientation);
        mButtonGallery.setRotation(360 - mDeviceOrientation);

        // The panel's offsets are cleared before each rotation so shifts from an earlier
        // orientation do not add up.
        RelativeLayout v = (RelativeLayout) findViewById(R.id.settings_container);
        v.setTranslationY(0);
        v.setTranslationX(0);
        v.setRotation(360 - mDeviceOrientation);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v
                .getLayoutParams();
        // A square as wide as the portrait screen turns in place.
        p.height = getResources().getDisplayMetrics().widthPixels;
        v.setLayoutParams(p);

        LinearLayout tight = (LinearLayout) findViewById(R.id.tight_settings);

        // movement is half the difference between the panel's width and height. The second value
        // is half the gap between the panel's width and the inner bar's height, less 4 pixels. At
        // 90 the panel moves up by movement plus the navigation bar height. At 270 it moves down
        // by movement, and also left when the panel's width is less than twice the bar's height.
        int movement = (v.getWidth() - v.getHeight()) / 2;
        int hack = (v.getWidth() - tight.getHeight()) / 2;
        hack -= 4;  // small extra push
        if (mDeviceOrientation == 90) {
            Log.d(TAG, "movement: " + movement + "Nav Bar: " + getNavBarHeight());
            v.setTranslationY(-(getNavBarHeight() + movement));
        } else if (mDeviceOrientation == 270) {
            v.setTranslationY(movement);
            if(v.getWidth() < tight.getHeight()*2)
            {
                v.setTranslationX(-hack);
            }
        }
        if (mPopupViewOpen && mPreferenceContainer != null)
            mPreferenceContainer.setRotation(360 - mDeviceOrientation);
    }

    /**
     * Maps a screen-space pair into the device's rotated frame for the x axis: at 90 it returns
     * -y, at 180 -x and at 270 y. Any other value, unknown included, gives x.
     */
    static float getX(float x, float y) {
        switch (mDeviceOrientation) {
            case 90:
                return -y;
            case 180:
                return -x;
            case 270:
                return y;
            case 0:
            default:
                return x;
        }
    }

    /**
     * The same mapping for a start position, measured from the opposite edge where the axis flips:
     * at 90 it returns height minus y, and at 180 width minus x.
     */
    static float getStartX(float x, float y, float width, float height) {
        switch (mDeviceOrientation) {
            case 90:
                return height - y;
            case 180:
                return width - x;
            case 270:
                return y;
            case 0:
            default:
                return x;
        }
    }

    /**
     * The y counterpart: at 0 it returns -y, at 90 -x and at 270 x. At 180 or an unknown
     * orientation it returns y unchanged.
     */
    static float getY(float x, float y) {
        switch (mDeviceOrientation) {
            case 0:
                return -y;
            case 90:
                return -x;
            case 270:
                return x;
            case 180:
            default:
                return y;
        }
    }

    // resource id -> image data
    private static HashMap<Integer, Bitmap> Bitmaps = new HashMap<Integer, Bitmap>();

    /**
     * The countdown image last shown. 0 means none, so the first showCountdown call always sets an
     * image.
     */
    private int oldImageResource = 0;

    /**
     * Decodes each resource once into a static cache that all instances share, then draws a
     * rotated copy on a canvas of the same size, rotating about its center. Only rotation 0
     * returns the cached bitmap. 360, which callers pass at device orientation 0, still draws a
     * fresh copy that looks unrotated.
     */
    private Drawable getRotatedImage(int resId, int rotation) {
        Bitmap originalImage = Bitmaps.get(resId);
        if (originalImage == null) {
            originalImage = BitmapFactory.decodeResource(getResources(), resId);
            Bitmaps.put(resId, originalImage);
        }

        Bitmap newImage = null;
        if (rotation != 0) {
            newImage = Bitmap.createBitmap(originalImage.getWidth(),
                    originalImage.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newImage);
            canvas.rotate(rotation, originalImage.getWidth() / 2,
                    originalImage.getHeight() / 2);
            canvas.drawBitmap(originalImage, 0, 0, null);
        } else {
            newImage = originalImage;
        }

        return new BitmapDrawable(newImage);    // deprecated constructor
    }


    /**
     * Posts the message with no delay.
     */
    void sendActivityMessage(ActivityMessage msg) {
        sendActivityMessage(msg, 0);
    }

    /**
     * Stores the enum name under "message" for MainHandler to decode with valueOf. A delay of 0 or
     * less sends at once; a positive delay is in milliseconds.
     */
    void sendActivityMessage(ActivityMessage msg, int delay) {
        Message m = new Message();
        Bundle b = new Bundle();
        b.putString("message", msg.toString());
        m.setData(b);
        if (delay > 0)
            messageHandler.sendMessageDelayed(m, delay);
        else
            messageHandler.sendMessage(m);
    }

    /**
     * Ensures a running spotter for the current model. It builds one if there is none and replaces
     * it when the model file has changed. On every call it sets the timeout and resets the
     * countdown, so taps, pinches and orientation changes all extend the timeout. It also turns
     * keep-screen-on back on, since a timeout clears it. mSpotterModel must be set, as updatePrefs
     * does.
     */
    public void restartPhrasespot() {
        Log.d(TAG, "restartPhrasespot");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mPhrasespot == null) {
            mPhrasespot = new Phrasespot(messageHandler, mSpotterModel);
        } else if (!mSpotterModel.equals(mPhrasespot.getCurrentModelFile())) {
            mPhrasespot.stop();  // kill the old spotter
            mPhrasespot = new Phrasespot(messageHandler, mSpotterModel);
        }
        mPhrasespot.setTimeout(mTimeoutSeconds);
        mPhrasespot.resetCountdown();
        if (!mPhrasespot.isRunning()) {
            mPhrasespot.start();
        }
    }

    /**
     * Rebuilds the rotated shutter image only when the device orientation has moved since the last
     * draw, then sets its opacity: 1 covers the preview while shooting and 0 clears it.
     */
    void setShade(float alpha) {
        if (mShadeOrientation != mDeviceOrientation) {
            Drawable d = getRotatedImage(R.drawable.sensory_shutter,
                    360 - mDeviceOrientation);
            mShadeView.setImageDrawable(d);
            mShadeOrientation = mDeviceOrientation;
        }
        mShadeView.setAlpha(alpha);
    }

    /**
     * Picks a digit image from the seconds left: 3.5 shows countdown_4, 0.2 shows countdown_1, and
     * no time left shows countdown_0. The image is swapped only when it changes.
     */
    void showCountdown(long endTime) {
        double timeRemaining = (endTime - System
                .currentTimeMillis()) / 1000.0;
        int id = R.drawable.countdown_0;
        if (timeRemaining > 4.0) {
            id = R.drawable.countdown_5;
        } else if (timeRemaining > 3.0) {
            id = R.drawable.countdown_4;
        } else if (timeRemaining > 2.0) {
            id = R.drawable.countdown_3;
        } else if (timeRemaining > 1.0) {
            id = R.drawable.countdown_2;
        } else if (timeRemaining > 0) {
            id = R.drawable.countdown_1;
        }
        if (id != oldImageResource) {
            Drawable d = getRotatedImage(id, 360 - mDeviceOrientation);
            mCountdownView.setImageDrawable(d);
            oldImageResource = id;
        }

        // Pulses once per second. At 3.5 seconds, (0.5 + 3.5) × 2π = 8π gives cos 1 and full
        // opacity. At 3.0 seconds, 7π gives cos -1 and the image is transparent.
        double alpha = (0.5 + (timeRemaining)) * 2.0 * Math.PI;
        alpha = (Math.cos(alpha) + 1.0) / 2.0;
        Log.d(TAG, "Remaining: " + timeRemaining + " Alpha: " + alpha);
        mCountdownView.setAlpha((float) alpha);
    }

    /**
     * Pixel height of the platform's navigation_bar_height dimension, or 0 when the platform
     * defines none.
     */
    float getNavBarHeight() {
        float result = 0;
        Resources resources = TheMainActivity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Runs all posted work on the thread that created it, which is the main thread since it is
     * created in onCreate. It holds the activity weakly so queued or delayed messages do not keep
     * a destroyed activity alive, and drops messages once the activity is gone.
     */
    static final class MainHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        private MainHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            MainActivity activity = mActivity.get();
            if (activity == null) {
                Log.d(TAG, "handleMessage called but, but Main is null");
                return;
            }
            Bundle b = inputMessage.getData();
            // valueOf throws if the name is not an ActivityMessage; sendActivityMessage always
            // writes an enum name.
            ActivityMessage type = ActivityMessage.valueOf(b.getString("message"));
            Log.d(TAG, "Handling msg: " + type.toString());
            switch (type) {
                case MSG_TRIGGER:
                    Log.d(TAG, "got trigger msg");
                    // A trigger is acted on only when no delayed shutter thread is held. With zero
                    // delay it shoots now. Otherwise a RunTriggerShutter thread, given this
                    // handler, runs the countdown, and the field is cleared on MSG_BURST_DONE.
                    if (activity.mTriggerShutter == null) {
                        if (TriggerDelay == 0) {
                            activity.takeBurst();
                        } else {
                            activity.mTriggerShutter = new RunTriggerShutter(
                                    this);
                            activity.mTriggerShutter.start();
                        }
                    }
                    break;

                case MSG_SHUTTER_COUNTDOWN:
                    // The end time, in milliseconds, is stored under RunTriggerShutter.endTimeKey,
                    // and showCountdown compares it with currentTimeMillis.
                    long endTime = b.getLong(RunTriggerShutter.endTimeKey);
                    activity.showCountdown(endTime);
                    break;

                case MSG_BURST:
                    // Clears the countdown digits before shooting.
                    activity.showCountdown(0);
                    activity.takeBurst();
                    break;

                case MSG_SHUTTER:
                    // Restarts the preview between burst shots: the camera stops its preview after
                    // taking a picture, and the next takePicture needs it running.
                    activity.mCamera.stopPreview();
                    activity.mCamera.startPreview();
                    activity.takePicture();
                    break;

                case MSG_BURST_DONE:
                    // After the last shot the preview is refreshed, and a new trigger may start
                    // another countdown.
                    activity.mPreview.refreshCamera(activity.mCamera);
                    activity.mTriggerShutter = null;
                    break;

                case MSG_TIMEOUT:
                    Log.d(TAG, "got timeout msg");
                    // On a spotter timeout the screen may sleep again and the gallery opens;
                    // restartPhrasespot sets the flag back.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activity.startGallery();
                    break;

                case MSG_SHADE_OFF:
                    activity.setShade(0.0f);
                    break;

                case MSG_SAVE_PIC_DONE:
                    String fileName = b.getString("file");
                    File file = new File(fileName);
                    // Asks the media scanner to index the saved file so gallery apps list it.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(file)));
                    break;

                default:
                    Log.d(TAG, "Message is unknown- " + type.toString());
                    break;
            }
        }
    }

    /**
     * Directory of enrolled models. onEnroll, onPhraseClick and deleteEnrolledTrigger all build
     * paths under it the same way.
     */
    File getEnrolledDir() {
        return new File(getFilesDir(), "/enroll/enUS/");
    }

    /**
     * Removes a phrase by its display name. If the file is present, it drops the name from the
     * set, commits, then deletes the file. If the file is missing, the set is left alone and a
     * cannot-delete dialog is shown.
     */
    public void deleteEnrolledTrigger(String name) {
        File model = new File(getEnrolledDir(), name.replace(" ", "_") + ".snsr");
        Log.d(TAG, "Deleting model=" + model.getAbsolutePath());
        if (model.exists()) {
            enrolledTriggers.remove(name);
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String key = getString(R.string.pref_key_enrolled_model_set);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet(key, enrolledTriggers);
            edit.commit();
            model.delete();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.cannot_delete_title)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }
}
