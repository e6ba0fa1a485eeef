/*
 * Shows image files in a swipeable pager, newest name first, with buttons to delete, share, post
 * to Facebook or Twitter, and edit the current image. The file list arrives as one comma-joined
 * string from the intent or the saved state, and onSaveInstanceState writes it back the same way.
 * A FileObserver on the media directory posts add and remove events to the main thread. There,
 * addImageFile and removeImageFile copy the list, update it and give it to the adapter. So the
 * trash button only deletes the file and lets the observer update the pager. Tweeting without a
 * stored session logs in first, then tweets the remembered file.
 */
package com.veldenia.speech.camapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareButton;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GalleryActivity extends FragmentActivity {

	public final static String EXTRA_IMAGE_FILE = "imageFile";
	public final static String EXTRA_IMAGE_FILES = "imageFiles";
	public final static String EXTRA_EDIT_RESULT = "com.veldenia.speech.camapp.EditResult";
	final static int EDIT_REQUEST_CODE = 1;
	final static String TAG = "GalleryActivity";
	final static String sensoryHashtag = "#SensoryVoiceSelfie";
	final static String fbPkgName = "com.facebook.katana";
	final static String intentType = "image/jpeg";
	ViewPager 			mPager;
	GalleryImageAdapter mAdapter;
	Context 			mContext;
	List<String> 		mImageFileArray;
	Handler				mMainHandler;
	MyFileObserver 		mFileObserver;
	TwitterSession      mTwitterSession;
	TwitterAuthClient   mTwitterAuthClient;
	String				mTweetImageFile;
	ShareButton 		mFBShareButton;
	static final String twitterTokenKey 	= "twitter_token_key";
	static final String twitterSecretKey 	= "twitter_secret_key";
	static final String twitterIdKey 		= "twitter_id_key";
	static final String twitterNameKey 		= "twitter_name_key";

    /**
     * Joins the names with commas, so an empty list gives an empty string and ["a.jpg","b.jpg"]
     * gives "a.jpg,b.jpg". A round trip through getList restores the list only when no name
     * contains a comma.
     */
    static public String getString(List<String> iList) {
    	StringBuilder iStringBuilder = new StringBuilder();
    	for (String iString : iList) {
    		if (iStringBuilder.length() > 0) {
    			iStringBuilder.append(",");
    		}
    		iStringBuilder.append(iString);
    	}
    	return iStringBuilder.toString();
    }

    /**
     * Arrays.asList returns a fixed-size list, which is why addImageFile and removeImageFile copy
     * it into an ArrayList before changing it. An empty input splits into one empty entry, which
     * getImageFileName treats as no image.
     */
    static public List<String> getList(String iString) {
        return Arrays.asList(iString.split(","));
    }

	/**
	 * Pager adapter that makes one GalleryImageFragment per file name, kept in its own copy of the
	 * activity's list.
	 */
	public static class GalleryImageAdapter extends FragmentStatePagerAdapter {
		static final String TAG = "GalleryImageAdapter";
		Context 	mContext;
		List<String> mImageFiles;

		public GalleryImageAdapter(Context context, FragmentManager fm, List<String> imageFiles) {
	        super(fm);
	        setImageFiles(imageFiles);
	        mContext = context;
	    }

		@Override
	    public int getCount()
	    {
			return mImageFiles.size();
	    }

		@Override
		public int getItemPosition(Object object) {
			// Reporting every fragment as gone makes the pager rebuild all pages on
			// notifyDataSetChanged. Pages therefore reload the right file after an insert or
			// removal shifts positions.
			return POSITION_NONE;
		}

		public void setImageFiles(List<String> imageFiles) {
			 // Copying keeps later changes to the caller's list from altering what the pager shows
			 // until notifyDataSetChanged is called.
			 mImageFiles = new ArrayList<String>(imageFiles);
		}

		public List<String> getImageFiles() {
			return mImageFiles;
		}

	    @Override
	    public Fragment getItem(int position)
	    {
	         return GalleryImageFragment.newInstance(mImageFiles.get(position), position);
	    }

	    /**
	     * Deletes the file and asks the media scanner to rescan its path, so the system media
	     * store can drop it. The adapter list is left unchanged here.
	     */
	    public void deletePage(int position) {
	    	String imageFileName = getImageFileName(position);
	    	if (imageFileName != null) {
	    		Log.w(TAG, "deleting " + imageFileName);
	    		File f = new File(imageFileName);
	    		f.delete();
				mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
	    	}

	    	// Removal from the list is done by the file observer.
	    }

	    /**
	     * Returns null for an index outside the list or for an empty name, so callers can test one
	     * value for "no current image".
	     */
	    public String getImageFileName(int position) {
	    	if (position >= mImageFiles.size() || position < 0) {
	    		return null;
	    	}

	    	String imageFile = mImageFiles.get(position);
	    	if (imageFile.length() == 0) {
	    		return null;
	    	}

	    	return imageFile;
	    }
	}

	/**
	 * Ignores duplicates, so the observer's CREATE event and an edit result for the same file add
	 * it only once. The list is sorted ascending and then reversed, so names end up in descending
	 * order; for example, "a.jpg" and "b.jpg" end up as b, a.
	 */
	synchronized void addImageFile(String iImageFileName) {
		if (!mImageFileArray.contains(iImageFileName)) {
			mImageFileArray = new ArrayList<String>(mImageFileArray);
			mImageFileArray.add(iImageFileName);
			Collections.sort(mImageFileArray);
			Collections.reverse(mImageFileArray);
			mAdapter.setImageFiles(mImageFileArray);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The empty check runs even when the name was not in the list, so the gallery closes whenever
	 * no images remain.
	 */
	synchronized void removeImageFile(String iImageFileName) {
		if (mImageFileArray.contains(iImageFileName)) {
			mImageFileArray = new ArrayList<String>(mImageFileArray);
			mImageFileArray.remove(iImageFileName);
			mAdapter.setImageFiles(mImageFileArray);
			mAdapter.notifyDataSetChanged();
		}

		// Kick them out of gallery if there's nothing here.
		if (mImageFileArray.size() == 0) {
			finish();
		}
	}

	/**
	 * FileObserver calls onEvent on a background thread. Posting to the main looper makes list,
	 * adapter and pager changes happen on the UI thread.
	 */
	void postAddImage(final String iImageFileName) {
		Runnable iRunnable = new Runnable() {
			public void run() {
				addImageFile(iImageFileName);
			}
		};

		mMainHandler.post(iRunnable);
	}

	void postRemoveImage(final String iImageFileName) {
		Runnable iRunnable = new Runnable() {
			public void run() {
				removeImageFile(iImageFileName);
			}
		};

		mMainHandler.post(iRunnable);
	}

	/**
	 * Watches the single directory given, not its subdirectories.
	 */
	public class MyFileObserver extends FileObserver {
		File mDirectory;
        MyFileObserver(String path) {
            super(path, FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.CREATE | FileObserver.MOVED_TO);
            mDirectory = new File(path);
        }

        @Override
        public void onEvent(int event, String path) {
        	// The path is null for events on the watched directory itself. Otherwise it is
        	// relative to that directory, so it is joined with mDirectory to match the full paths
        	// in the list.
        	if (path != null) {
        		String fullPath = new File(mDirectory, path).toString();
        		// Both checks are separate, so a rename inside the directory (MOVED_FROM, then
        		// MOVED_TO) removes the old path and adds the new one.
        		if ((event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0) {
        			Log.d(TAG, "Removed/deleted " + fullPath);
        			postRemoveImage(fullPath);
        		}

        		if ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0) {
        			Log.d(TAG, "Added " + fullPath);
        			postAddImage(fullPath);
        		}
        	}
		}
	}

	/**
	 * Turns touches on the pager into fling callbacks on the activity.
	 */
	public class SwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
		GestureDetector mSwipeDetector;

		SwipeListener() {
			mSwipeDetector = new GestureDetector(GalleryActivity.this, this);
		}
		@Override
		public boolean onTouch(View aView, MotionEvent anEvent) {
			return mSwipeDetector.onTouchEvent(anEvent);
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			boolean result = false;
			Log.i(TAG, "Fling X = " + velocityX + ", Y = " + velocityY);
			// Don't confuse right and left directions of click on screen with
			// how detector calls it!
			if ( Math.abs(velocityX) > Math.abs(velocityY) ) {
				if ( velocityX < 0 ) {
					result = GalleryActivity.this.onFlingLeft();
				}
				else if ( velocityX > 0 ) {
					result = GalleryActivity.this.onFlingRight();
				}
			}

			return result;
		}

		@Override
		public boolean onDown(MotionEvent anEvent) {
			// Must return true to ensure that we get onFling events!
			return true;
		}
	}

	boolean onFlingLeft() {
		return false;
	}

	/**
	 * Closes the gallery only when a right fling happens on the first page with no scroll offset.
	 * Otherwise it returns false so the fling stays with the pager.
	 */
	boolean onFlingRight() {
		if (mPager.getCurrentItem() == 0 && mPager.getScrollX() == 0) {
			finish();
			return true;
		}
		return false;
	}

	String	getCurrentImageFile() {
		return mAdapter.getImageFileName(mPager.getCurrentItem());
	}

	/**
	 * The list is built before super.onCreate and before the adapter, which needs it. Saved state
	 * is preferred over the intent, so deletions and edits survive recreation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String iImageFiles = null;

		if (savedInstanceState != null) {
			iImageFiles = savedInstanceState.getString(EXTRA_IMAGE_FILES);
		}
		else {
			Intent iIntent = getIntent();
			iImageFiles = iIntent.getStringExtra(EXTRA_IMAGE_FILES);
		}
		Log.w(TAG, "Gallery Activity onCreate");

		mImageFileArray = getList(iImageFiles);

		super.onCreate(savedInstanceState);
        // Starts watching the same media directory that MainActivity writes to.
        File iPhotoDir = MainActivity.getOutputMediaDirectory();
        mFileObserver = new MyFileObserver(iPhotoDir.toString());
        mFileObserver.startWatching();
        mMainHandler = new Handler(getMainLooper());

		FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.fragment_pager);
		mContext = getApplicationContext();
		mAdapter = new GalleryImageAdapter(mContext, getSupportFragmentManager(), mImageFileArray);

		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnTouchListener(new SwipeListener());

		ImageButton iCloseButton = (ImageButton)findViewById(R.id.close_button);
		iCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton iGotoFirstButton = (ImageButton)findViewById(R.id.goto_first);
		iGotoFirstButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page 0 holds the greatest name because the list is sorted in reverse.
				mPager.setCurrentItem(0);
			}
		});

		ImageButton iGotoLastButton = (ImageButton)findViewById(R.id.goto_last);
		iGotoLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(mImageFileArray.size() - 1);
			}
		});

		ImageButton iTrashCanButton = (ImageButton)findViewById(R.id.trash);
		iTrashCanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No confirmation dialog appears when there is no current image.
				if (getCurrentImageFile() == null) {
					return;
				}
				AlertDialog.Builder iBuilder = new AlertDialog.Builder(GalleryActivity.this);
				iBuilder.setMessage("Delete this image?");
				iBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						// The page to delete is read when OK is pressed, not when the dialog
						// opened.
						mAdapter.deletePage(mPager.getCurrentItem());
					}
				});
				iBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					    // User cancelled the dialog
					   }
				});

				// Create the AlertDialog
				AlertDialog iDialog = iBuilder.create();
				iDialog.show();
			}
		});

		ImageButton iGenShareButton = (ImageButton)findViewById(R.id.gen_share);
		iGenShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hashtag is copied to the clipboard even when no image is current.
				addTagToClipboard(sensoryHashtag);
				String iImageFileName = getCurrentImageFile();
				if (iImageFileName != null) {
					Intent iShareIntent = new Intent(Intent.ACTION_SEND);
					iShareIntent.setType(intentType);

                    File iImageFile = new File(iImageFileName);
					// Builds a content URI through the FileProvider subclass. The authority is the
					// package name plus ".provider" and must match the authority declared for the
					// provider.
					Uri    iImageFileUri = GenericFileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", iImageFile);

					iShareIntent.putExtra(Intent.EXTRA_STREAM, iImageFileUri);
                    iShareIntent.putExtra(Intent.EXTRA_TEXT, sensoryHashtag);

					List<ResolveInfo> resInfoList =
						    getPackageManager().queryIntentActivities(iShareIntent, PackageManager.MATCH_DEFAULT_ONLY);

					// Read access is granted to every activity that can take the intent, because
					// the target chosen in the chooser is not known in advance.
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						mContext.grantUriPermission(packageName, iImageFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
                    startActivity(Intent.createChooser(iShareIntent, "Share to"));
				}
			}
		});

		mFBShareButton = (ShareButton)findViewById(R.id.facebook_share_button);
		// The Facebook button is enabled only when ContextInfo.isPackageInstalled reports the
		// package present. Otherwise it is dimmed and disabled.
		if (ContextInfo.isPackageInstalled(mContext, fbPkgName)) {
			mFBShareButton.setEnabled(true);
		}
		else {
			mFBShareButton.setAlpha(0.25f);
			mFBShareButton.setEnabled(false);
		}
		mFBShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click sets the button's share content to the current image as a file URI,
				// with the hashtag attached.
				String iImageFileName = getCurrentImageFile();
				if (iImageFileName != null) {

					File iImageFile = new File(iImageFileName);
					Uri    iImageFileUri = Uri.fromFile(iImageFile);
					SharePhoto iSharePhoto = new SharePhoto.Builder().setImageUrl(iImageFileUri).build();
					SharePhotoContent iSharePhotoContent = new SharePhotoContent.Builder().addPhoto(iSharePhoto).setShareHashtag(new ShareHashtag.Builder().setHashtag(sensoryHashtag).build()).build();
					mFBShareButton.setShareContent(iSharePhotoContent);
				}
			}
		});

        // Set up twitter app info.
		TwitterAuthConfig iTwitterAuthConfig = new TwitterAuthConfig("consumerKey", "consumerSecret");
		Fabric.with(this, new TwitterCore(iTwitterAuthConfig), new TweetComposer());

		// Restoring the saved session before the tweet button is wired lets a stored login skip
		// authorization.
		twitterRestoreSession();

		ImageButton iTwitterTweetButton = (ImageButton)findViewById(R.id.twitter_tweet_button);
		// Without the Twitter app the button is dimmed and gets no click listener, so taps do
		// nothing.
		if (isTwitterAppInstalled()) {
			iTwitterTweetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String iImageFileName = getCurrentImageFile();
					if (iImageFileName != null) {
						twitterTweet(iImageFileName);
					}
				}
			});
		}
		else {
			iTwitterTweetButton.setAlpha(0.25f);
		}

		ImageButton iEditButton = (ImageButton)findViewById(R.id.edit_button);
		iEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String iImageFileName = getCurrentImageFile();
				if (iImageFileName != null) {
					startEdit(iImageFileName);
				}
			}
		});
	}

	/**
	 * Only the first clip item is compared. When it already equals the tag, the clipboard is not
	 * rewritten and no toast is shown.
	 */
	void addTagToClipboard(String imageTag) {
		ClipboardManager iClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (iClipboard.hasPrimaryClip()) {
			Log.d(TAG, "clipboard has primary clip");

			ClipData iOldClip = iClipboard.getPrimaryClip();
			ClipData.Item iItem = iOldClip.getItemAt(0);
			CharSequence iText = iItem.getText();
			Log.d(TAG, "old clip is: " + iText);

			if (iText != null && iText.toString().equals(imageTag)) {
				Log.d(TAG,  "Already have hashtag in clipboard");
				return;
			}
		}

		ClipData iClip = ClipData.newPlainText("VoiceSelfie Hashtag", imageTag);
		iClipboard.setPrimaryClip(iClip);
		Toast.makeText(mContext, "Copied '#SensoryVoiceSelfie' to clipboard!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Stores the user id, name, token and secret that twitterRestoreSession reads back. apply
	 * writes asynchronously.
	 */
	void twitterSaveSession() {
        SharedPreferences.Editor iSessionEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        iSessionEditor.putLong(twitterIdKey, mTwitterSession.getUserId());
        iSessionEditor.putString(twitterNameKey, mTwitterSession.getUserName());
        TwitterAuthToken iAuthToken = mTwitterSession.getAuthToken();
        iSessionEditor.putString(twitterTokenKey, iAuthToken.token);
        iSessionEditor.putString(twitterSecretKey, iAuthToken.secret);
        iSessionEditor.apply();
	}

	/**
	 * A session is rebuilt only when both token and secret are stored. The id then defaults to 0
	 * and the name to null if missing.
	 */
	void twitterRestoreSession() {
        SharedPreferences iSessionPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String iToken = iSessionPreferences.getString(twitterTokenKey, null);
        String iSecret = iSessionPreferences.getString(twitterSecretKey, null);
        if ((iToken != null) && (iSecret != null)) {
            TwitterAuthToken iAuthToken = new TwitterAuthToken(iToken, iSecret);
            long iId = iSessionPreferences.getLong(twitterIdKey, 0);
            String iUserName = iSessionPreferences.getString(twitterNameKey, null);

            mTwitterSession = new TwitterSession(iAuthToken, iId, iUserName);
        }
	}

	/**
	 * The authorization result arrives through onActivityResult, which forwards it to
	 * mTwitterAuthClient. On success the session is stored and saved, then the file remembered by
	 * twitterTweet is tweeted.
	 */
	void twitterLogin()
	{
		mTwitterAuthClient = new TwitterAuthClient();
		mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
				@Override
                public void success(Result<TwitterSession> result) {
                    mTwitterSession = result.data;
                    twitterSaveSession();
                    twitterTweet(mTweetImageFile);
                }

				@Override
                public void failure(TwitterException exception) {
                }
			});
	}

	/**
	 * Without a session, the file is remembered and login starts. The login success callback calls
	 * back here with that file.
	 */
	void twitterTweet(String iImageFileName) {
		if (mTwitterSession == null) {
            mTweetImageFile = iImageFileName;
			twitterLogin();
            return;
		}

        File iImageFile = new File(iImageFileName);
		Uri    iImageFileUri = Uri.fromFile(iImageFile);
        TweetComposer.Builder builder = new TweetComposer.Builder(this)
            .text(sensoryHashtag)
            .image(iImageFileUri);
        builder.show();
	}

	void startEdit(String iImageFileName) {
		Intent iIntent = new Intent(this, EditActivity.class);
		iIntent.putExtra(EXTRA_IMAGE_FILE, iImageFileName);
		startActivityForResult(iIntent, EDIT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
			mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
		}

	    // When the editor reports a save, the returned file name is added to the list and the
	    // pager jumps to the first page.
	    if (requestCode == EDIT_REQUEST_CODE) {
	    	boolean iSavedMaybe = data.getBooleanExtra(EXTRA_EDIT_RESULT, false);
	    	if (iSavedMaybe) {
	    		String iImageFileName = data.getStringExtra(EXTRA_IMAGE_FILE);
	    		addImageFile(iImageFileName);
				mPager.setCurrentItem(0);
	    	}
	    }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();

		MainActivity.NeedsRecreate = false;
    }

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Stops file events so no add or remove is posted after the activity is destroyed.
		mFileObserver.stopWatching();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		Log.w(TAG, "Saving instance state");
		super.onSaveInstanceState(b);
		// Saves the adapter's list, which is the one currently shown, in the form onCreate reads
		// back.
		b.putString(EXTRA_IMAGE_FILES, getString(mAdapter.getImageFiles()));
	}

	boolean isTwitterAppInstalled() {
		PackageManager iPackageManager = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is
			// turned into false.
			iPackageManager.getPackageInfo("com.twitter.android", 0);
			Log.i(TAG, "Twitter app is installed.");
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "Twitter app is NOT installed.");
			return false;
		}
	}
}
