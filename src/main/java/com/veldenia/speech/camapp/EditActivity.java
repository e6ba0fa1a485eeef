/*
 * Lets the user pan and pinch-zoom a photo inside a frame, then saves the visible part as a new
 * JPEG cropped from the full-resolution file. onCreate takes the file path from the intent or the
 * saved state, loads a reduced bitmap that is rotated when the file has an orientation matrix, and
 * registers PanZoomListener on the frame view. Each gesture passes through doZoom or doPan into
 * doPanZoom, which moves and scales the ImageView and keeps mRcBitmapSection, the part of the
 * loaded bitmap the frame shows. saveBitmapSection maps that section back to the file's pixels,
 * decodes only that region, writes it and returns the new path through setResult.
 */
package com.veldenia.speech.camapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Crop an image by panning and zooming
public class EditActivity extends Activity {
    private static String TAG = "EditActivity";

    /**
     * The displayed bitmap, already rotated when mMatrix is set.
     */
    Bitmap mBitmap;
    /**
     * mRcBitmap is the whole bitmap; mRcBitmapSection is the part shown in the frame, in bitmap
     * pixels.
     */
    RectF mRcBitmap, mRcBitmapSection;
    /**
     * Orientation matrix from Utility.getMatrix; null when none applies, and the rotation steps
     * are skipped then.
     */
    Matrix mMatrix;
    /**
     * Multiplier from loaded-bitmap pixels to file pixels, read from Utility.LastFileScale right
     * after getSizedBitmap, so those two calls must stay in that order.
     */
    int mFileScale;
    /**
     * mZoom is kept between 1 and 8 by doZoom; the pans are view offsets in screen pixels.
     */
    float mZoom, mXPan, mYPan;
    ImageView mImageView;
    View mFrameView;
    ImageButton mSaveButton, mResetButton;
    String mImageFile;
    /**
     * Set once a crop is saved and kept across recreation, so the caller learns a new file exists.
     */
    boolean mFileChanged;
    /**
     * True after the first accepted pan or zoom. It enables Save and freezes the starting section
     * computed in doPanZoom.
     */
    boolean mImageChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // After recreation the path and the saved flag come from the bundle rather than the
        // intent.
        if ( savedInstanceState != null ) {
            mImageFile = savedInstanceState.getString( GalleryActivity.EXTRA_IMAGE_FILE );
            mFileChanged = savedInstanceState.getBoolean( GalleryActivity.EXTRA_EDIT_RESULT );
        } else
            mImageFile = getIntent().getStringExtra( GalleryActivity.EXTRA_IMAGE_FILE );

        mImageView = (ImageView)findViewById(R.id.editImageView);

        mFrameView = findViewById( R.id.editFrameView );
        mFrameView.setOnTouchListener( new PanZoomListener() );

        mSaveButton = (ImageButton)findViewById(R.id.save_button);
        mSaveButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A null name makes saveBitmapSection ask MainActivity for a new media file.
                saveBitmapSection(null);
            }
        });

        mResetButton = (ImageButton)findViewById(R.id.reset_button);
        mResetButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Finishes and reports no change for the current path.
                mFileChanged = false;
                setResult();
                finish();
            }
        });

        // setImage must run first because the later steps and the gestures use mBitmap and its
        // rectangles; setResult is called at once so leaving by Back still returns the path and
        // flag.
        setImage();
        resetPanZoom();
        setResult();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view's image is cleared before the bitmap is recycled, so the view never holds a
        // recycled bitmap.
        if(null!=mImageView) {
            mImageView.setImageDrawable(null);
            mImageView.setImageBitmap(null);
        }
        if(null!=mBitmap) {
            mBitmap.recycle();
            mBitmap=null;
        }
        System.gc();
    }

    @Override
    public void onSaveInstanceState ( Bundle state ) {
        Log.w(TAG, "Saving instance state");
        super.onSaveInstanceState(state);
        state.putString( GalleryActivity.EXTRA_IMAGE_FILE, mImageFile );
        state.putBoolean ( GalleryActivity.EXTRA_EDIT_RESULT, mFileChanged );
    }

    // Set the look of the buttons depending on their current state
    void setButtonLook() {
        setEnabled ( mSaveButton, mImageChanged );
    }

    /**
     * A disabled button is drawn at 25% opacity as well as ignoring clicks.
     */
    void setEnabled ( ImageButton button, boolean enabled ) {
        if ( enabled )
            button.setAlpha( 1.0f );
        else
            button.setAlpha( 0.25f );
        button.setEnabled( enabled );
    }


    // Scale the image to reasonable size and set up some data
    void setImage() {
        try {
            System.gc();
            // Loads a reduced copy through Utility with the limit 2048.
            mBitmap = Utility.getSizedBitmap(mImageFile, 2048);
            mFileScale = Utility.LastFileScale;
            mMatrix = Utility.getMatrix(mImageFile);
            if(null!=mMatrix) {
                System.gc();
                // The unrotated bitmap is kept in bmDisplay so it can be recycled once the rotated
                // copy exists.
                Bitmap bmDisplay = mBitmap;
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
                                              mBitmap.getWidth(), mBitmap.getHeight(),
                                              mMatrix, false );
                bmDisplay.recycle();
                System.gc();
            }
            // The section starts as the whole bitmap until a gesture changes it.
            int w = mBitmap.getWidth(), h = mBitmap.getHeight();
            mRcBitmap = new RectF(0, 0, w, h );
            mRcBitmapSection = new RectF(0, 0, w, h );
            mImageView.setImageBitmap(mBitmap);
        } catch (OutOfMemoryError e) {
            // A bitmap too large for memory is handed to Utility.finishWithOOM instead of crashing
            // here.
            Utility.finishWithOOM(this);
        }
    }

    private void doZoom( float factor ) {
        // Multiplies the gesture factor into the current zoom and clamps it. For example, 2 times
        // 1.5 gives 3, while 6 times 1.5 gives 9, which is clamped to 8.
        float zoom = mZoom*factor;
        if ( zoom < 1.f )
            zoom = 1.f;
        if ( zoom > 8.f )
            zoom = 8.f;

        doPanZoom( zoom, mXPan, mYPan );
    }

    private void doPan( float dx, float dy ) {
        doPanZoom( mZoom, mXPan+dx, mYPan+dy );
    }

    // Zoom and pan
    float mScreenToBitmapScale;
    RectF mRcView, mRcSectionStart;
    /**
     * While no change has been accepted, it measures the frame and maps it onto the bitmap at zoom
     * 1. For a 2048x1536 bitmap in a 1000x1000 frame, the scale is max(2.048, 1.536) = 2.048, so
     * the start section is 2048x2048 centered at (1024, 768), that is (0,-256)-(2048,1792). Each
     * call then shrinks that section by 1/zoom through Utility.zoom and shifts it against the pan.
     * At zoom 2 with xPan 100, the shift is -100*2.048/2 = -102.4 bitmap pixels.
     */
    void doPanZoom( float zoom, float xPan, float yPan ) {
        if ( !mImageChanged ) {
            // initialize projected section
            mRcView = new RectF( 0, 0, mFrameView.getWidth(), mFrameView.getHeight() );
            mScreenToBitmapScale = Math.max (
                    mBitmap.getWidth() / mRcView.width(),
                    mBitmap.getHeight() / mRcView.height());
            float fullWidth = mRcView.width() * mScreenToBitmapScale;
            float fullHeight = mRcView.height() * mScreenToBitmapScale;
            mRcSectionStart = new RectF( 0, 0, fullWidth, fullHeight );
            mRcSectionStart = Utility.moveCenter(mRcSectionStart, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
        }

        RectF oldSection = mRcBitmapSection;
        mRcBitmapSection = Utility.zoom(mRcSectionStart, 1.f/zoom);
        mRcBitmapSection.offset (
                -xPan*mScreenToBitmapScale/zoom,
                -yPan*mScreenToBitmapScale/zoom );

        // Accepted only while the section's center stays on the bitmap. Otherwise the old section
        // is restored and the view and the stored zoom and pan stay unchanged, so the image cannot
        // be dragged fully out of the frame.
        if(mRcBitmap.contains(mRcBitmapSection.centerX(),mRcBitmapSection.centerY())) {
            mImageView.setScaleX( zoom );
            mImageView.setScaleY( zoom );
            mImageView.setX( xPan );
            mImageView.setY( yPan );

            mXPan = xPan;
            mYPan = yPan;
            mZoom = zoom;

            if ( !mImageChanged ) {
                mImageChanged = true;
                setButtonLook();
            }
        } else {
            mRcBitmapSection = oldSection;
        }
    }

    // Set pan/zoom back to initial values
    void resetPanZoom() {
        // Clearing mImageChanged makes the next doPanZoom measure the frame again and disables
        // Save.
        mZoom = 1.f; mYPan = 0.f; mXPan = 0.f;
        mImageView.setScaleX( mZoom );
        mImageView.setScaleY( mZoom );
        mImageView.setX( mXPan );
        mImageView.setY( mYPan );

        mImageChanged = false;
        setButtonLook();
    }

    // Tell the caller whether an image was edited, and what it was
    void setResult ( ) {
        Intent intent = new Intent();
        intent.putExtra( GalleryActivity.EXTRA_EDIT_RESULT, mFileChanged );
        intent.putExtra( GalleryActivity.EXTRA_IMAGE_FILE, mImageFile );
        setResult( RESULT_OK, intent );
    }

    // Crop image
    boolean saveBitmapSection ( final String outFile ) {
        RectF rect = new RectF();
        // Clips the section to the bitmap and leaves rect empty-handed with false when they do not
        // overlap.
        if ( !rect.setIntersect( mRcBitmapSection, mRcBitmap ) ) {
            return false;
        }
        try {
            Log.d(TAG, "Saving cropped section of image.");
            if(null != mMatrix) {
                // unrotate "rect"
                Matrix invMatrix = new Matrix();
                // The inverse takes the rotated display coordinates back to the unrotated bitmap.
                // Rotation about the origin can give negative values, so the far corner is mapped
                // too and any negative coordinate is added back. A corner mapped to (1536, -2048)
                // gives xAdd 0 and yAdd 2048.
                mMatrix.invert( invMatrix );
                invMatrix.mapRect( rect );

                // shift rect by the negative extent of the unrotated bitmap corner
                float pt[] = { mBitmap.getWidth(), mBitmap.getHeight() };
                invMatrix.mapPoints( pt );
                int xAdd = pt[0] < 0 ? -(int)pt[0] : 0;
                int yAdd = pt[1] < 0 ? -(int)pt[1] : 0;
                rect.offset( xAdd, yAdd );
            }

            Log.d(TAG, "Reading region");
            // Scales into file pixels and truncates. With mFileScale 2, a left edge of 100.7
            // becomes 201.
            Rect sourceRect = new Rect( (int)(rect.left * mFileScale),
                    (int)(rect.top * mFileScale),
                    (int)(rect.right * mFileScale),
                    (int)(rect.bottom * mFileScale) );
            BitmapFactory.Options bmpOptions = Utility.getBounds(mImageFile);
            // Clipped to the file's real size from its header; no overlap means there is nothing
            // to save.
            if (!sourceRect.intersect( new Rect(0, 0, bmpOptions.outWidth, bmpOptions.outHeight ) ) )
                return false;
            if(sourceRect.width() * sourceRect.height() == 0) {
                return false;
            }

            @SuppressWarnings( "deprecation" )
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(mImageFile, true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap out = decoder.decodeRegion(sourceRect, options);
            decoder.recycle();

            Log.d(TAG, "Deciding file name");
            File dest = (null==outFile) ? MainActivity.getOutputMediaFile("") : new File ( outFile );
            try (FileOutputStream fOut = new FileOutputStream( dest )) {
                Log.d(TAG, "Writing file");
                // JPEG at quality 99; try-with-resources closes the stream even if compress
                // throws.
                out.compress( Bitmap.CompressFormat.JPEG, 99, fOut);
                fOut.flush();
            }

            // The saved pixels are unrotated, so the source's EXIF orientation is copied to make
            // viewers turn the crop the same way; NORMAL needs no tag.
            if ( null != mMatrix ) {
                Log.d(TAG, "Modifying EXIF rotation");
                ExifInterface in = new ExifInterface(mImageFile );
                int orient = in.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if(orient != ExifInterface.ORIENTATION_NORMAL) {
                    ExifInterface outExif = new ExifInterface( dest.toString() );
                    outExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orient);
                    outExif.saveAttributes();
                }
            }

            mFileChanged = true;
            Log.d(TAG, "Broadcasting media change");
            // Asks the media scanner to index the new file so gallery apps list it.
            sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
            Log.d(TAG, "Wrapping up");
            // The result now names the new file with mFileChanged true before the activity
            // finishes.
            mImageFile = dest.toString();
            setResult();
            finish();
            System.gc();
            Log.d(TAG, "Done saving section.");
        } catch (IOException ioex) {
            // On a write or read error the activity stays open and shows a dialog instead of
            // finishing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name)).setMessage("Error Saving File").setCancelable(false).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    ioex.getMessage();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch ( OutOfMemoryError e ) {
            Utility.finishWithOOM(this);
        }
        return true;
    }

    // Listen to gestures and apply pan/scale
    private class PanZoomListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
        private static final String TAG = "PanZoomListener";
        /**
         * Receives every touch event before the switch, so a second finger can start a pinch while
         * a pan is in progress.
         */
        ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(EditActivity.this, this);
        boolean mPanning, mPinching;
        float mXPanPrev, mYPanPrev;

        public boolean onTouch(View v, MotionEvent event) {
            mScaleDetector.onTouchEvent(event);

            switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    // A finger that lands during a pinch does not start a pan.
                    if ( !mPinching ) {
                        mXPanPrev = event.getX();
                        mYPanPrev = event.getY();
                        mPanning = true;
                        Log.d(TAG,"Pan start");
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ( mPanning ) {
                        float x = event.getX(), y = event.getY();
                        // Pans by the move since the previous event. For example, x going from 100
                        // to 112 gives dx 12.
                        doPan( x - mXPanPrev, y - mYPanPrev );
                        mXPanPrev = x;
                        mYPanPrev = y;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if ( mPanning ) {
                        mPanning = false;
                        Log.d( TAG, "Pan end" );
                    }
                    break;
            }
            // Returning true keeps the later events of the gesture coming to this listener.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch cancels any pan; panning resumes only on the next ACTION_DOWN.
            mPinching = true; mPanning = false;
            Log.d(TAG,"Zoom start");
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so doZoom multiplies it into the
            // running zoom.
            float factor = detector.getScaleFactor();
            doZoom(factor);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d(TAG,"Zoom end");
            mPinching = false;
        }
    }
}
