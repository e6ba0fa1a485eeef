/*
 * One pager page that shows the image file passed in its arguments. onCreateView decodes the file
 * no larger than the screen's longer side, capped at 2048 pixels, and applies the matrix from
 * Utility.getMatrix when there is one. onDestroy detaches and recycles the bitmap to free memory.
 */
package com.veldenia.speech.camapp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class GalleryImageFragment extends Fragment {
	final private static String TAG = "GalleryImageFragment";
    private static final String IMAGE_FILE = "imageFile";
    private static final String IMAGE_POSITION = "position";

    String 	 mImageFile;
    Bitmap 	 mBitmap;
    ImageView mImageView;

    /**
     * Storing the path in the arguments lets it survive fragment recreation. The position is
     * stored but not read here.
     */
    static GalleryImageFragment newInstance(String aImageFile, int aPosition) {
    	GalleryImageFragment f = new GalleryImageFragment();

        Bundle args = new Bundle();
        args.putString(IMAGE_FILE, aImageFile);
        args.putInt(IMAGE_POSITION, aPosition);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageFile = null;

        if (getArguments() != null) {
        	mImageFile = getArguments().getString(IMAGE_FILE);
        }

        Log.d(TAG, "From arguments, image file is '" + mImageFile + "'");
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The view is cleared before recycling so it never draws a recycled bitmap.
    	if (mImageView != null) {
    		mImageView.setImageDrawable(null);
    		mImageView.setImageBitmap(null);
    	}

    	if (mBitmap != null) {
    		mBitmap.recycle();
    		mBitmap = null;
    	}

    	System.gc();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout containing the image view.
        View loRootView = inflater.inflate(R.layout.fragment_image, container, false);
        mImageView = (ImageView) loRootView.findViewById(R.id.imageView);
        // Assumes the page is hosted in GalleryActivity.
        GalleryActivity loActiv = (GalleryActivity) container.getContext();

        if (mImageFile == null) {
        	return loRootView;
        }

        try {
			DisplayMetrics iMetrics = new DisplayMetrics();
			Display iDisplay = loActiv.getWindowManager().getDefaultDisplay();
			iDisplay.getMetrics(iMetrics);
			// For example, a 1080×1920 screen gives 1920, while a 1440×2960 screen is capped to
			// 2048.
			int iMaxDimension = Math.max(iMetrics.widthPixels, iMetrics.heightPixels);
			if (iMaxDimension > 2048) {
				iMaxDimension = 2048;
			}
        	Bitmap iBitmap = Utility.getSizedBitmap(mImageFile, iMaxDimension);
        	if (iBitmap != null) {
        		Matrix iMatrix = Utility.getMatrix(mImageFile);
        		if (iMatrix != null) {
        			// createBitmap returns a new transformed bitmap, so the original is recycled
        			// and replaced.
        			Bitmap iRotBitmap = Bitmap.createBitmap(iBitmap, 0, 0, iBitmap.getWidth(), iBitmap.getHeight(), iMatrix, false);
        			iBitmap.recycle();
        			System.gc();
        			iBitmap = iRotBitmap;
        		}
        	}

        	mBitmap = iBitmap;
	        mImageView.setImageBitmap(mBitmap);
        } catch (OutOfMemoryError e) {
	        // On an out-of-memory error, Utility.finishWithOOM is called on the activity and the
	        // view is returned without an image.
	        Utility.finishWithOOM(loActiv);
        }

        return loRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
