/*
 * Robolectric tests of three services around the camera screen: the licence dialog of
 * EulaActivity, the rating prompts of AppRater, which keep their counters and flags in the
 * "apprater" preferences, and the upload queue of DataUpload, which sends files to S3 only over
 * Wi-Fi. Each test starts from Host.setUp and ends with Host.tearDown. The helpers seed the
 * rater's counters, find a showing dialog by its title, and fake the Wi-Fi state through the
 * ConnectivityManager shadow. The upload test reads the transfer SDK's own listener table so it
 * can drive transfer states by hand.
 */
package com.veldenia.speech.camapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps daysAgo * DAY in long, since 40
     * days is 3,456,000,000, past the int range.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
        // Clears DataUpload's static instance so a queue built in an earlier test does not carry
        // into this one.
        ReflectionHelpers.setStaticField(DataUpload.class, "TheDataUpload", null);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    SharedPreferences rater() {
        return app.getSharedPreferences("apprater", 0);
    }

    /**
     * Stores the launch count and a first-launch time daysAgo days back; (14, 3) puts it
     * 259,200,000 ms before now. commit writes at once, so the next app_launched reads these
     * values.
     */
    void seedRater(long launches, long daysAgo) {
        rater().edit().putLong("launch_count", launches)
                .putLong("date_first_launch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /** The showing AlertDialog with this title, or null. */
    static AlertDialog dialog(String title) {
        // Checks every dialog shown since the last reset; isShowing skips dismissed ones, and
        // String.valueOf turns a missing title into "null" instead of throwing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network whose detailed and coarse states both follow the flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // With no connection there is no active network at all, rather than a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
    }

    /**
     * Three launches leave the dialog each way: Disagree finishes, a cancel finishes, and Agree
     * stores eula_1 and starts MainActivity; a fourth launch then skips the dialog.
     */
    @Test
    public void eulaAgreementIsKeptForThisVersionAndDisagreeOrCancelFinishes() {
        ActivityController<EulaActivity> first = Host.launch();
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.get().isFinishing());

        ActivityController<EulaActivity> second = Host.launch();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Lets the work the cancel queued on the main looper run before the check.
        Host.idle();
        assertTrue(second.get().isFinishing());

        ActivityController<EulaActivity> third = Host.launch();
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_1", false));
        assertEquals(MainActivity.class.getName(), shadowOf(third.get()).getNextStartedActivity().getComponent().getClassName());

        // Forgets the dialogs of the first three launches, so the null check sees only the fourth.
        ShadowDialog.reset();
        ActivityController<EulaActivity> later = Host.launch();
        assertNull(dialog("Voice Shutter Camera v1.0"));
        assertEquals(MainActivity.class.getName(), shadowOf(later.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingPromptAppearsPastTheThresholdsAndYesLeadsToTheStore() {
        // The launch that startMain counts brings 14 to 15, which with 3 days shows the thanks, as
        // the next assertions show.
        seedRater(14, 3);
        MainActivity main = Host.startMain(true);
        assertEquals(15, rater().getLong("launch_count", 0));
        AlertDialog thanks = dialog("Thank you!");
        assertNotNull(thanks);
        Host.click(thanks, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rater().getBoolean("skip_thanks", false));
        // The positive answer to the thanks leads to the rating dialog, whose positive answer
        // opens the store page of this package and ends all prompts.
        Host.click(dialog("Rate the app"), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.veldenia.speech.camapp", store.getDataString());
        assertTrue(rater().getBoolean("dont_show_again", false));

        ShadowDialog.reset();
        // With dont_show_again set, a further launch shows neither dialog.
        AppRater.app_launched(main);
        assertNull(dialog("Rate the app"));
        assertNull(dialog("Thank you!"));
    }

    @Test
    public void withoutStoreOrMailAppsTheChoicesToastAndAreStored() {
        MainActivity main = Host.startMain(true);
        // Makes startActivity throw when no activity resolves the intent, as on a device without a
        // store or mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        seedRater(15, 3);
        AppRater.app_launched(main);
        // No to the thanks leads to the feedback dialog; its positive answer finds no mail app,
        // toasts, and still ends the prompts.
        Host.click(dialog("Thank you!"), DialogInterface.BUTTON_NEGATIVE);
        Host.click(dialog("Help us improve"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(rater().getBoolean("dont_show_again", false));

        // Starts the rater afresh but with the thanks already passed, so the next prompt is the
        // rating dialog.
        rater().edit().clear().putBoolean("skip_thanks", true).commit();
        seedRater(15, 3);
        AppRater.app_launched(main);
        Host.click(dialog("Rate the app"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(" Sorry, Not able to open!", ShadowToast.getTextOfLatestToast());
        assertTrue(rater().getBoolean("dont_show_again", false));
    }

    /**
     * Later on the thanks sets remind_me_later, counts one showing and restarts the launch count
     * at 0; from then on both a launch and a day threshold must be passed: 18 launches at 6 days
     * and 30 at 4 days show nothing, while 19 at 6 days shows the thanks.
     */
    @Test
    public void laterSwitchesToTheRemindLaterThresholdsAndCapsEndThePrompts() {
        MainActivity main = Host.startMain(true);
        seedRater(15, 3);
        AppRater.app_launched(main);
        Host.click(dialog("Thank you!"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(rater().getBoolean("remind_me_later", false));
        assertEquals(1, rater().getInt("times_shown_thanks", 0));
        assertEquals(0, rater().getLong("launch_count", -1));

        ShadowDialog.reset();
        seedRater(18, 6);
        AppRater.app_launched(main);
        assertNull(dialog("Thank you!"));
        seedRater(30, 4);
        AppRater.app_launched(main);
        assertNull(dialog("Thank you!"));
        seedRater(19, 6);
        AppRater.app_launched(main);
        assertNotNull(dialog("Thank you!"));

        ShadowDialog.reset();
        // With times_shown_thanks at 4, even 40 launches over 40 days show nothing; the prompts
        // end and the count restarts at 0.
        rater().edit().putInt("times_shown_thanks", 4).commit();
        seedRater(40, 40);
        AppRater.app_launched(main);
        assertNull(dialog("Thank you!"));
        assertTrue(rater().getBoolean("dont_show_again", false));
        assertEquals(0, rater().getLong("launch_count", -1));

        AppRater.showRateDialog(main); // no editor: later changes nothing
        Host.click(dialog("Rate the app"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, rater().getInt("times_shown_rating", 0));
    }

    /**
     * Reads the SDK's static LISTENERS table by reflection and returns the first listener for the
     * id whose class name begins with DataUpload's, which also matches its nested and anonymous
     * classes; null when that id has none.
     */
    TransferListener listener(int id) throws Exception {
        Map<Integer, List<TransferListener>> listeners = ReflectionHelpers.getStaticField(
                Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater"), "LISTENERS");
        List<TransferListener> forId = listeners.get(id);
        if (forId != null)
            for (TransferListener l : forId)
                if (l.getClass().getName().startsWith(DataUpload.class.getName()))
                    return l;
        return null;
    }

    @Test
    public void queuedFilesGoToS3OnWifiUnderVersionAndPhoneAndAreDeletedWhenCompleted() throws Exception {
        DataUpload.setContext(app);
        DataUpload.getDataUpload().uploadString("note.txt", "hello");
        // Queuing writes the file under upload/ in the app's files directory.
        File queued = new File(app.getFilesDir(), "upload/note.txt");
        assertTrue(queued.exists());
        // The logs folder must exist before a file can be queued under it.
        new File(app.getFilesDir(), "upload/logs").mkdirs();
        DataUpload.getDataUpload().uploadString("logs/day.txt", "hi");

        wifi(false);
        MainActivity main = Host.startMain(true);
        Thread.sleep(500);
        // With Wi-Fi off, half a second after start no transfer 1 has a listener, so nothing was
        // sent.
        assertNull(listener(1));
        Host.main.pause();

        wifi(true);
        // Wi-Fi is up but the active network is not yet connected, so each transfer waits for it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        Host.main.resume();
        // Waits up to 5 seconds for transfer 2, so both queued files became transfers.
        assertTrue(Host.waitFor(5, () -> {
            try { return listener(2) != null; } catch (Exception e) { return false; }
        }));
        Thread.sleep(6000); // the next pass sends neither file again while its transfer waits
        assertNull(listener(3));
        // A second TransferUtility only reads back the recorded transfers, so anonymous
        // credentials suffice.
        TransferUtility transfers = new TransferUtility(new AmazonS3Client(new AnonymousAWSCredentials()), app);
        // The two files may become transfers in either order, so note holds the id whose key ends
        // in note.txt and 3 - note the other: 1 gives 2, 2 gives 1.
        int note = transfers.getTransferById(1).getKey().endsWith("note.txt") ? 1 : 2;
        // Keys are version, phone id, then the path inside the queue; the version here is 1.0.
        assertEquals("1.0/" + ContextInfo.getPhoneId() + "/note.txt", transfers.getTransferById(note).getKey());
        assertEquals("1.0/" + ContextInfo.getPhoneId() + "/logs/day.txt", transfers.getTransferById(3 - note).getKey());
        assertEquals(DataUpload.getDataUpload().mUploadBucket, transfers.getTransferById(note).getBucket());

        // A failure keeps the queued file for a later pass; only completion deletes it.
        listener(note).onStateChanged(note, TransferState.FAILED);
        assertTrue(queued.exists());
        listener(note).onStateChanged(note, TransferState.COMPLETED);
        assertFalse(queued.exists());
    }

    /**
     * The debug DataUpload of the enroll fragment writes under a per-session folder on external
     * storage, and its scheduled walk on Wi-Fi removes the file.
     */
    @Test
    public void debugUploadWritesUnderTheDebugTreeAndEachWalkOnWifiDeletesIt() throws Exception {
        wifi(true);
        com.veldenia.reference.enrollfragment.DataUpload upload =
                new com.veldenia.reference.enrollfragment.DataUpload(app);
        File dir = upload.getUploadDir("session1");
        assertTrue(dir.isDirectory() && dir.getName().equals("session1"));
        assertTrue(dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        upload.uploadString(dir, "log.txt", "hello");
        File log = new File(dir, "log.txt");
        // endsWith, as the written file may hold more before the text.
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).endsWith("hello"));
        // A device id of more than ten characters.
        assertTrue(upload.devid().length() > 10);

        upload.schedule();
        assertTrue(Host.waitFor(10, () -> !log.exists()));
        // Stops the schedule so it does not run on into later tests.
        upload.cancel();
    }
}
