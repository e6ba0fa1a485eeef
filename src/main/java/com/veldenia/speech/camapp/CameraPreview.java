/*
 * Shows a live camera preview on a TextureView and turns touch gestures into fling, tap and pinch
 * callbacks. The preview starts only when both a camera (from setCamera or refreshCamera) and a
 * surface texture (from the view's own listener callback) are present, so whichever arrives second
 * starts it. refreshCamera configures the camera each time: top JPEG quality, the chosen flash
 * mode, the largest picture size and the preview size closest to its aspect ratio. It also resizes
 * the parent layout to match. The flash fields are static, so a flash choice survives refreshes
 * and new preview instances.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import java.util.List;

// Shows the image from the camera on a TextureView
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
  private static String TAG = "CameraPreview";

  public static int CameraId = -1;
  /**
   * Refilled from the camera on every refreshCamera. It is null when the camera reports no flash
   * modes.
   */
  public static CharSequence[] FlashModes;   // the supported flash modes
  /**
   * Stays null until the first refresh reads the camera's current mode. After that, each refresh
   * applies this value to the camera instead of reading it.
   */
  public static String FlashMode = null;

  private Camera mCamera;
  Camera.Size mPictureSize;
  Camera.Size mPreviewSize;
  SurfaceTexture mSurfaceTexture;

  GestureDetector mSwipeDetector;
  ScaleGestureDetector mScaleDetector;
  
  CameraPreview mPreview; // an instance of this class
  
  // Edge thresholds for the start position of a fling.
  private final float mHideEdge =  700.0f;
  /**
   * Both edges are compared with the start value returned by MainActivity.getStartX. A left fling
   * that starts below mHideEdge is an edge fling, and a right fling counts only when it starts
   * below mShowEdge.
   */
  private final float mShowEdge = 300.0f;

  // Fling listener
  OnFlingListener mFlingListener;
  
  // Tap listener
  OnTapListener mTapListener;

  // Pinch listener
  OnPinchListener mPinchListener;

  /**
   * Set by the scale listener and cleared at each new touch-down, so a fling detected at the end
   * of a pinch is ignored.
   */
  boolean mInPinch = false;
  
  private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * onDown must return true for GestureDetector to go on reporting the fling and tap events of
     * the same gesture.
     */
    @Override public boolean onDown(MotionEvent e) {
      mInPinch = false;
      return true;
    }
    
    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
      if (mInPinch)
        // This is not a fling event but just the end of a pinch
        return false;
      // Example: a left fling starting at 200 calls onFlingLeftEdge, and one starting at 800 calls
      // onFling. A right fling starting at 200 calls onFlingRight, and one starting at 400 calls
      // nothing.
      float startX = MainActivity.getStartX(e1.getX(), e1.getY(),
                                            mPreview.getWidth(), mPreview.getHeight());
      
      // The velocities also pass through MainActivity before the direction test, so the test uses
      // the returned values rather than the raw screen axes.
      float xVel = MainActivity.getX(vX, vY);
      float yVel = MainActivity.getY(vX, vY);
      Log.i(TAG, "Preview width: " + (float) mPreview.getWidth() + " height: " + (float) mPreview.getHeight());
      Log.i(TAG, "Fling X = " + xVel + ", Y = " + yVel);
      Log.i(TAG, "Fling start X = " + e1.getX() + ", Y = " + e1.getY());
      Log.i(TAG, "Fling end X = " + e2.getX() + ", Y = " + e2.getY());

      // Only consider horizontal flings.
      if (Math.abs(xVel) > Math.abs(yVel)) {
        // Is the swipe towards the left?
        if (xVel < 0) {
          if (startX < mHideEdge) {
            mFlingListener.onFlingLeftEdge();
          }
          else
            mFlingListener.onFling();
        }
        else if (xVel > 0 && startX < mShowEdge)  // Swipe to the right starting from the left edge?
          mFlingListener.onFlingRight();
      }

      // Returns true even when no callback fired, marking the fling as handled.
      return true;
    }

    @Override public boolean onSingleTapUp(MotionEvent e) {
      // Must be set before any tap; it is called without a null check.
      mTapListener.onTap();
      return true;
    }
  }

  // Scaling/pinch listener
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    // Process the pinch event
    public boolean onScale(ScaleGestureDetector detector) {
      // Marks the gesture so that a fling reported when the pinch's fingers lift is dropped.
      mInPinch = true;
      Log.w(TAG, "Scale/Pinch = " + detector.getScaleFactor());
      // Values above 1 mean the fingers are moving apart, and values below 1 mean they are moving
      // together.
      mPinchListener.onPinch(detector.getScaleFactor());
      return true;
    }
  }
  
  public CameraPreview(Context context) {
    super(context);
    init();
  }

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Runs from all three constructors, so every instance gets the same listeners.
   */
  private void init() {
    // Save the preview reference for use in the swipe detector.
    mPreview = this;
    
    // Initialize the SurfaceTexture.
    setSurfaceTextureListener(this);

    // Set up the swipe/gestureDetector.
    mSwipeDetector = new GestureDetector(getContext(), new SwipeListener(), null);

    // Pick up pinch gestures
    mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    
    // Every event goes to both detectors, so pinches and swipes are each seen from start to end.
    // Returning true keeps the view receiving the rest of the gesture.
    this.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        mSwipeDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        
        return true;
      }
    });
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    mSurfaceTexture = surface;
    Log.d(TAG, "Surface texture available: " + (surface != null));
    try {
      // If a camera was already set, this starts the preview. Otherwise refreshCamera returns
      // early, and a later refreshCamera call with a camera starts it.
      refreshCamera(mCamera);
    }
    catch (Exception e) {
      // Exceptions are only logged, so a camera failure does not escape from the view callback.
      Log.e(TAG, "Error starting preview", e);
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    Log.d(TAG, "Surface texture destroyed");
    mSurfaceTexture = null;
    // Returning true lets the TextureView release the surface texture itself. Clearing the field
    // makes refreshCamera return early until a new texture becomes available.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }

  public void setCamera(Camera camera) {
    mCamera = camera;
  }

  /**
   * The camera is stored even when no surface exists yet, so onSurfaceTextureAvailable can start
   * the preview later. The running preview is stopped before configuring, because the Camera API
   * expects the preview to be stopped before its size changes.
   */
  public void refreshCamera(Camera camera) {
    Log.d(TAG, "Refreshing camera");
    if (camera == null) {
      return;
    }
    setCamera(camera);
    if (mSurfaceTexture == null) {
      return;
    }
    // If preview on already, stop it, ignore errors
    try { mCamera.stopPreview(); } catch (Exception e) {}
    
    // Set the jpegQuality to maximum.
    Camera.Parameters params = mCamera.getParameters();
    int quality = params.getJpegQuality();
    Log.d(TAG, "Jpeg quality is " + quality);
    // Raised only when below 100, and written to the camera right away.
    if (quality < 100) {
        quality = 100;
        params.setJpegQuality(quality);
        camera.setParameters(params);
    }

    // Set the supported flash modes and the flash mode to be used.
    List<String> supportedModes = params.getSupportedFlashModes();
    // getSupportedFlashModes returns null when the camera offers no flash control.
    if (supportedModes == null)
        FlashModes = null;
    else
        FlashModes = supportedModes.toArray(new String[0]);
    
    if (FlashMode == null) {
        FlashMode = params.getFlashMode();
    }
    else {
        try {
            // If the camera rejects the mode, setParameters throws. The error is logged and the
            // rest of the setup continues.
            params.setFlashMode(FlashMode);
            camera.setParameters(params);
        }
        catch(Exception ex) {
            Log.e(TAG, "Could not set flash mode to " + FlashMode + ": " + ex.getMessage());
        }
    }
    // Set the picture size to the largest one and the preview to the best matching aspect ratio.
    params = mCamera.getParameters();
    // params was fetched again from the camera just above, so a flash mode that failed to apply is
    // not carried into the next setParameters call.
    decidePicturePreviewSizes(params);
    // Requires both supported-size lists to be non-empty, since the chosen sizes are used here
    // without a null check.
    params.setPictureSize(mPictureSize.width, mPictureSize.height);
    params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
    Log.d(TAG, "Picture size = w: " + mPictureSize.width + " x h: " + mPictureSize.height);
    Log.d(TAG, "Preview size = w: " + mPreviewSize.width + " x h: " + mPreviewSize.height);
    
    // Set the camera parameters we just tweaked.
    camera.setParameters(params);
    
    // Resize the preview window to maximize the screen
    FixedAspectLayout layout = (FixedAspectLayout)getParent();
    // The sizes are swapped for the layout's aspect ratio
    layout.setAspectRatio(mPreviewSize.height, mPreviewSize.width);
    try {
      mCamera.setPreviewTexture(mSurfaceTexture);
      mCamera.startPreview();
    }
    catch (Exception ex) {
      // A failure here is only logged, and the view then shows no preview.
      Log.d(TAG, "Error starting camera preview: " + ex.getMessage());
    }
  }
  
  // Pick the largest picture size and the preview size closest to its aspect ratio
  private void decidePicturePreviewSizes(Camera.Parameters params) {
     // Picks the largest area; on equal areas the first one listed is kept. Example: 4000x3000
     // (12,000,000) beats 3840x2160 (8,294,400).
     int maxSupportedPictureWidth = 0;
     int maxSupportedPictureHeight = 0;
     Camera.Size picture = null;
     Camera.Size preview = null;
     List<Camera.Size> supportedPicSizes = params.getSupportedPictureSizes();
     // Find the biggest picture size
     for (Camera.Size test : supportedPicSizes) {
       if (test.width * test.height > maxSupportedPictureWidth * maxSupportedPictureHeight) {
         picture = test;
         maxSupportedPictureWidth = test.width;
         maxSupportedPictureHeight = test.height;
       }
     }

     // Next find the closest matching preview to the picture.
     // Normalize the values for comparison.
     float pictureAspectRatio = (float) picture.height / picture.width;
     List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
     // Starts at 0 so that the first preview size, which always scores above 0, wins the first
     // comparison.
     float failDelta = 0f;
     // Find the preview which best matches the picture
     for (Camera.Size test : previewSizes) {
        float testAspectRatio = (float) test.height / test.width;
        // The score is the smaller of the two ratio quotients, so it is at most 1 and equals 1
        // only for an exact match. Example: picture 4000x3000 gives 0.75. Preview 1920x1080 has
        // ratio 0.5625 and scores 0.75, while 640x480 scores 1, so 640x480 wins unless a larger
        // 4:3 size is offered.
        float testFailDelta = Math.min(testAspectRatio/pictureAspectRatio, pictureAspectRatio/testAspectRatio);

        if (testFailDelta > failDelta) {
          failDelta = testFailDelta;
          preview = test;
         }
        // Does it have the same aspect ratio? Then maximize size rather than the fail delta.
        else if (testFailDelta == failDelta) {
          // Take the bigger one
          if (preview.width * preview.height
             < test.width * test.height) {
            // Among exactly equal scores, the larger area wins. For example, 1440x1080 replaces
            // 640x480.
            preview = test;
         }
       }
     } 
          
     // Both sizes are assigned together at the end, and refreshCamera reads them right after this
     // call.
     mPictureSize = picture;
     mPreviewSize = preview;
   }

  /**
   * All three listeners must be set before the user touches the view, because the gesture
   * callbacks call them without a null check.
   */
  public void setOnFlingListener(OnFlingListener listener) {
    mFlingListener = listener;
  }

  public void setOnTapListener(OnTapListener listener) {
    mTapListener = listener;
  }


  public void setOnPinchListener(OnPinchListener listener) {
    mPinchListener = listener;
  }
}
