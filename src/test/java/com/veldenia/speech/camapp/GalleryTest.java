/*
 * Robolectric tests for the photo gallery and photo editor opened from MainActivity's gallery
 * button: list order, paging, trashing, sharing, the social-network buttons, cropping and the
 * sizing helpers. The jpeg helper writes real JPEG files into the output media folder, with an
 * EXIF orientation when one is given. openGallery then follows the intent the camera screen starts
 * into a GalleryActivity controller, and tearDown closes whatever controller a test leaves behind.
 * Tests that need another setup, such as an installed package, destroy the controller and rebuild
 * it from the same intent.
 */
package com.veldenia.speech.camapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareButton;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    MainActivity main;
    /**
     * Non-null only after openGallery or a test rebuilds the activity; tearDown checks it before
     * closing.
     */
    ActivityController<GalleryActivity> controller;
    GalleryActivity gallery;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        Host.tearDown();
    }

    /** Writes a JPEG of the given size in the media folder, with an EXIF orientation when not 0. */
    static File jpeg(String name, int width, int height, int exifOrientation) throws Exception {
        File dir = MainActivity.getOutputMediaDirectory();
        dir.mkdirs();
        File file = new File(dir, name);
        // TYPE_INT_RGB starts black, and the left half is painted red.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, width / 2, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        // Orientation 0 skips the EXIF write entirely, so such files carry no orientation tag.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** Opens the gallery from the camera screen's gallery button, as the app does. */
    void openGallery() {
        main = Host.startMain(true);
        main.findViewById(R.id.button_gallery).performClick();
        // The gallery is reached through the intent the button actually started, so the test sees
        // the same file list extra the app passes on.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Host.follow(GalleryActivity.class, intent);
        gallery = controller.get();
        Host.idle();
    }

    ViewPager pager() {
        return gallery.findViewById(R.id.pager);
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void galleryOpensNewestFirstAndSaysWhenEmpty() throws Exception {
        main = Host.startMain(true);
        main.findViewById(R.id.button_gallery).performClick();
        // With no pictures the button shows the gallery-empty message and starts no activity.
        assertEquals(main.getString(R.string.gallery_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        File older = jpeg("IMG_20260101_080000.jpg", 40, 30, 0);
        File newer = jpeg("IMG_20260102_080000.jpg", 40, 30, 0);
        main.findViewById(R.id.button_gallery).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is a comma-joined path list, newest name first; getList splits it back into
        // the same order.
        assertEquals(newer.getPath() + "," + older.getPath(), intent.getStringExtra(GalleryActivity.EXTRA_IMAGE_FILES));
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()),
                GalleryActivity.getList(intent.getStringExtra(GalleryActivity.EXTRA_IMAGE_FILES)));
    }

    @Test
    public void pagesShowTheirFilesUprightAndTheButtonsMoveAndClose() throws Exception {
        // The oldest file is marked ROTATE_90, and newest-first order puts it on the last page.
        jpeg("IMG_20260101_080000.jpg", 40, 30, ExifInterface.ORIENTATION_ROTATE_90);
        jpeg("IMG_20260102_080000.jpg", 40, 30, 0);
        jpeg("IMG_20260103_080000.jpg", 40, 30, 0);
        openGallery();
        assertEquals(3, pager().getAdapter().getCount());
        gallery.findViewById(R.id.goto_last).performClick();
        Host.idle();
        assertEquals(2, pager().getCurrentItem());
        assertTrue(gallery.getCurrentImageFile().endsWith("IMG_20260101_080000.jpg"));
        // The 40×30 file is shown as 30×40, turned upright according to its EXIF tag.
        Bitmap shown = ((BitmapDrawable) ((ImageView) pageView(2).findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());

        // On the last page a right fling returns false and the gallery stays open; on the first
        // page it returns true and finishes the activity.
        assertFalse(gallery.onFlingRight());
        gallery.findViewById(R.id.goto_first).performClick();
        Host.idle();
        assertEquals(0, pager().getCurrentItem());
        assertTrue(gallery.onFlingRight());
        assertTrue(gallery.isFinishing());
    }

    View pageView(int position) {
        // Pages are found by their "position" argument; a page the pager has not created yet fails
        // with an AssertionError.
        for (androidx.fragment.app.Fragment f : gallery.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("position") == position)
                return f.getView();
        throw new AssertionError("no page " + position);
    }

    @Test
    public void trashDeletesTheFileThePagerFollowsAndTheLastOneClosesTheGallery() throws Exception {
        File a = jpeg("IMG_20260101_080000.jpg", 40, 30, 0);
        File b = jpeg("IMG_20260102_080000.jpg", 40, 30, 0);
        openGallery();
        gallery.findViewById(R.id.trash).performClick();
        // The negative button keeps the file; b is the newest, so it is the page shown first.
        Host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(b.exists());

        gallery.findViewById(R.id.trash).performClick();
        Host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(b.exists());
        // After the file is deleted, the pager drops to one page and moves on to the remaining
        // file a.
        assertTrue(Host.waitFor(3, () -> pager().getAdapter().getCount() == 1));
        assertEquals(a.getPath(), gallery.getCurrentImageFile());
        assertFalse(gallery.isFinishing());

        gallery.findViewById(R.id.trash).performClick();
        Host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Trashing the only remaining picture closes the gallery.
        assertTrue(Host.waitFor(3, () -> gallery.isFinishing()));
    }

    @Test
    public void shareCopiesTheHashtagOnceAndOffersAContentUri() throws Exception {
        File a = jpeg("IMG_20260101_080000.jpg", 40, 30, 0);
        openGallery();
        gallery.findViewById(R.id.gen_share).performClick();
        ClipboardManager clipboard = (ClipboardManager) gallery.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(GalleryActivity.sensoryHashtag, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Exactly one toast goes with the hashtag copy.
        assertEquals(1, ShadowToast.shownToastCount());
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which carries the picture as a content URI from
        // the app's provider.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.veldenia.speech.camapp.provider", uri.getAuthority());
        assertEquals("image/jpeg", share.getType());
        // The whole file is readable through the content URI: its available byte count equals the
        // file length.
        assertEquals(a.length(), gallery.getContentResolver().openInputStream(uri).available());

        gallery.findViewById(R.id.gen_share).performClick();
        // Sharing again within the same activity shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void facebookButtonWorksOnlyWithTheFacebookApp() throws Exception {
        File a = jpeg("IMG_20260101_080000.jpg", 40, 30, 0);
        openGallery();
        ShareButton button = gallery.findViewById(R.id.facebook_share_button);
        assertFalse(button.isEnabled());
        // Without the Facebook app installed the button is disabled and dimmed to alpha 0.25.
        assertEquals(0.25f, button.getAlpha(), 0);
        controller.pause().stop().destroy();

        install("com.facebook.katana");
        // Rebuilding the activity from the same intent makes it check again for the newly
        // installed package.
        controller = Host.follow(GalleryActivity.class, controller.getIntent());
        gallery = controller.get();
        button = gallery.findViewById(R.id.facebook_share_button);
        assertTrue(button.isEnabled());
        button.performClick();
        SharePhotoContent content = (SharePhotoContent) button.getShareContent();
        assertEquals(Uri.fromFile(a), content.getPhotos().get(0).getImageUrl());
        assertEquals(GalleryActivity.sensoryHashtag, content.getShareHashtag().getHashtag());
    }

    @Test
    public void tweetSignsInOnceThenComposesWithTheImage() throws Exception {
        File a = jpeg("IMG_20260101_080000.jpg", 40, 30, 0);
        openGallery();
        gallery.findViewById(R.id.twitter_tweet_button).performClick();
        // Without the Twitter app installed, the tweet button starts nothing.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        controller.pause().stop().destroy();

        install("com.twitter.android");
        controller = Host.follow(GalleryActivity.class, controller.getIntent());
        gallery = controller.get();
        gallery.findViewById(R.id.twitter_tweet_button).performClick();
        // The first tweet starts a sign-in for a result, aimed at the Twitter app and using the
        // SDK's default request code.
        ShadowActivity.IntentForResult signIn = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE, signIn.requestCode);
        assertEquals("com.twitter.android", signIn.intent.getPackage());
        Intent signedIn = new Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, "t0k")
                .putExtra(TwitterAuthClient.EXTRA_SECRET, "s3c").putExtra(TwitterAuthClient.EXTRA_USER_ID, 42L)
                .putExtra(TwitterAuthClient.EXTRA_USER_NAME, "ann");
        // Feeding a successful sign-in back makes the activity go straight on to compose a tweet
        // with the hashtag and the file URI.
        shadowOf(gallery).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn);
        Intent tweet = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals(GalleryActivity.sensoryHashtag, tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(a), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
        // The token is stored in default preferences under "twitter_token_key", which is what lets
        // a later activity skip the sign-in.
        assertEquals("t0k", android.preference.PreferenceManager.getDefaultSharedPreferences(gallery)
                .getString("twitter_token_key", null));

        controller.pause().stop().destroy();
        controller = Host.follow(GalleryActivity.class, controller.getIntent());
        gallery = controller.get();
        gallery.findViewById(R.id.twitter_tweet_button).performClick();
        // A fresh activity finds the stored token and goes straight to ACTION_SEND without signing
        // in again.
        assertEquals(Intent.ACTION_SEND, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void cropSavesTheSectionAsANewPictureAndTheGalleryShowsIt() throws Exception {
        // 80×60 with ROTATE_90, so the editor works on an upright 60×80 image.
        File original = jpeg("IMG_20260101_080000.jpg", 80, 60, ExifInterface.ORIENTATION_ROTATE_90);
        openGallery();
        gallery.findViewById(R.id.edit_button).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(original.getPath(), edit.intent.getStringExtra(GalleryActivity.EXTRA_IMAGE_FILE));
        EditActivity editor = Host.follow(EditActivity.class, edit.intent).get();

        View frame = editor.findViewById(R.id.editFrameView);
        // A 10-pixel horizontal drag on the frame is enough to enable saving.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110, 100, 0));
        assertTrue(editor.findViewById(R.id.save_button).isEnabled());
        editor.findViewById(R.id.save_button).performClick();
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        assertTrue(result.getBooleanExtra(GalleryActivity.EXTRA_EDIT_RESULT, false));
        File cropped = new File(result.getStringExtra(GalleryActivity.EXTRA_IMAGE_FILE));
        // Saving writes a separate file, and that file keeps the original's EXIF rotation.
        assertTrue(cropped.exists() && !cropped.equals(original));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(cropped.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        shadowOf(gallery).receiveResult(edit.intent, Activity.RESULT_OK, result);
        // Once the result comes back, the cropped file, the newest, becomes page 0 and is shown.
        assertEquals(0, pager().getCurrentItem());
        assertEquals(cropped.getPath(), gallery.getCurrentImageFile());
    }

    @Test
    public void resetLeavesThePictureUnchanged() throws Exception {
        jpeg("IMG_20260101_080000.jpg", 80, 60, 0);
        openGallery();
        gallery.findViewById(R.id.edit_button).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(gallery).getNextStartedActivityForResult();
        EditActivity editor = Host.follow(EditActivity.class, edit.intent).get();
        editor.findViewById(R.id.reset_button).performClick();
        assertTrue(editor.isFinishing());
        // Reset finishes with the edit-result extra set to false, and no new file is written to
        // the media folder.
        assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra(GalleryActivity.EXTRA_EDIT_RESULT, true));
        assertEquals(1, MainActivity.getOutputMediaDirectory().list().length);
    }

    @Test
    public void fileListsKeepNewestFirstRoundTripAndBoundPages() throws Exception {
        jpeg("IMG_20260101_080000.jpg", 40, 30, 0);
        jpeg("IMG_20260103_080000.jpg", 40, 30, 0);
        openGallery();
        String dir = MainActivity.getOutputMediaDirectory().getPath() + "/";
        gallery.addImageFile(dir + "IMG_20260102_080000.jpg");
        // The same path is added twice, but it appears only once, placed between its neighbours in
        // newest-first order.
        gallery.addImageFile(dir + "IMG_20260102_080000.jpg");
        GalleryActivity.GalleryImageAdapter adapter = (GalleryActivity.GalleryImageAdapter) pager().getAdapter();
        List<String> files = adapter.getImageFiles();
        assertEquals(Arrays.asList(dir + "IMG_20260103_080000.jpg", dir + "IMG_20260102_080000.jpg",
                dir + "IMG_20260101_080000.jpg"), files);
        assertEquals(files, GalleryActivity.getList(GalleryActivity.getString(files)));
        // Positions outside 0..size-1 give null rather than throwing.
        assertNull(adapter.getImageFileName(-1));
        assertNull(adapter.getImageFileName(3));
        assertEquals(dir + "IMG_20260101_080000.jpg", adapter.getImageFileName(2));
        // An empty list round-trips through getString and getList to a list with no entry 0.
        adapter.setImageFiles(GalleryActivity.getList(GalleryActivity.getString(new java.util.ArrayList<>())));
        assertNull(adapter.getImageFileName(0));
    }

    @Test
    public void sizedDecodeHalvesUntilTheLimitFits() throws Exception {
        File big = jpeg("IMG_20260101_080000.jpg", 4000, 3000, 0);
        // The sample size doubles while the image is too large: 4000 wide at scale 1, 2000 at 2,
        // then 1000 at 4, which fits 1024, so the result is 1000×750 with LastFileScale 4.
        Bitmap bitmap = Utility.getSizedBitmap(big.getPath(), 1024);
        assertEquals(4, Utility.LastFileScale);
        assertEquals(1000, bitmap.getWidth());
        assertEquals(750, bitmap.getHeight());
        // With a limit of 4000 the full-size width already fits, so the scale stays at 1.
        Utility.getSizedBitmap(big.getPath(), 4000);
        assertEquals(1, Utility.LastFileScale);
    }

    @Test
    public void cropMapsTheSectionBackThroughRotationAndFileScale() throws Exception {
        File original = jpeg("IMG_20260101_080000.jpg", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra(GalleryActivity.EXTRA_IMAGE_FILE, original.getPath());
        EditActivity editor = Host.follow(EditActivity.class, intent).get();
        // The file is decoded at half size, 2000×1500, which shows upright as 1500×2000.
        assertEquals(2, editor.mFileScale);
        View frame = editor.findViewById(R.id.editFrameView);
        // Zoom 2 with no pan halves the section the frame covers.
        editor.doPanZoom(2f, 0, 0);
        editor.saveBitmapSection(null);
        File cropped = new File(shadowOf(editor).getResultIntent().getStringExtra(GalleryActivity.EXTRA_IMAGE_FILE));

        // The upright display bitmap is 1500x2000; the frame maps onto a section that covers it,
        // zoom 2 halves that section, and the crop goes back to the unrotated file at scale 2.
        float scale = Math.max(1500f / frame.getWidth(), 2000f / frame.getHeight());
        float sectionWidth = Math.min(frame.getWidth() * scale / 2, 1500);
        float sectionHeight = Math.min(frame.getHeight() * scale / 2, 2000);
        android.graphics.BitmapFactory.Options bounds = Utility.getBounds(cropped.getPath());
        // Width and height swap back because of the rotation and are doubled by the file scale,
        // within 4 pixels.
        assertEquals(sectionHeight * 2, bounds.outWidth, 4);
        assertEquals(sectionWidth * 2, bounds.outHeight, 4);
    }
}
