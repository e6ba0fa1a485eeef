/*
 * Saves debug files under an external-storage tree, then walks that tree on a repeating timer and
 * hands each file to an S3 upload, deleting the file once its transfer completes. schedule starts
 * a Timer whose task walks the root directory recursively, one file at a time, but only on Wi-Fi
 * and only when no other walk is running. Each upload starts asynchronously, and the walking
 * thread then waits on walkLock until FileUploadListener reports a final state or TIMEOUT passes,
 * so files go up strictly one after another. With DISABLE_AWS set, files are deleted locally
 * instead of being sent.
 */
package com.veldenia.reference.enrollfragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class DataUpload
{
    private final String TAG = "DataUpload";

    /**
     * Delay in ms between successive walks of the upload tree once the timer has started.
     */
    private static final int                          UPLOAD_PERIOD = 30 * 1000;
    /**
     * Longest time in ms the walk waits for one file's upload to report an end before it moves on.
     */
    private static final int                          TIMEOUT       = 30 * 1000;
    /**
     * Caps how many files one walk counts; any files left over wait for a later run.
     */
    private static final int                          MAX_FILES_PER_BATCH = 50;
    /**
     * When true, uploadFileAws deletes each file without contacting S3 and still reports success.
     */
    private static final boolean                      DISABLE_AWS = true;

    private Timer           mUploadTimer;

    private Context                                   mContext             = null;
    /**
     * Set while a walk is in progress, so an overlapping timer run skips instead of starting a
     * second walk.
     */
    private boolean                                   mWalkingUpload       = false;
    
    private TimerTask                                 mTimerTask;

    private File                                      mUploadRootDir;

    private String                                    mBucket;

    private String                                    mDevid;

    private String                                    mVersion;

    public DataUpload(Context context)
    {
        mContext = context;
        mUploadTimer = new Timer();
        mBucket = "YOUR_S3_BUCKET";
        // Every file written under this directory becomes a candidate for the next walk; mkdirs
        // makes the root exist before any getUploadDir call.
        mUploadRootDir = new File(
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sensory/debug/enrollspotter");
        mUploadRootDir.mkdirs();

        // devid reads mContext when the serial is unknown, so this call must follow the assignment
        // of mContext.
        mDevid = devid();

        try
        {
            // versionName is appended to each uploaded object key; if the lookup fails, mVersion
            // stays null and keys carry the text null.
            mVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private File getUploadRootDir()
    {
        return mUploadRootDir;
    }

    /**
     * Start a timer task to walk through the upload directory and upload each
     * file found.
     * 
     * @param wait
     *            The period to wait before the first walk begins.
     */
    private void initTimer(long wait)
    {
        // The timer it replaces, such as the constructor's, is cancelled so its thread ends.
        if (mUploadTimer != null)
            mUploadTimer.cancel();
        mUploadTimer = new Timer();
        mTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Each run builds a fresh client and TransferUtility on the timer thread before
                // any file is walked.
                s3Client = new AmazonS3Client(credentialsProvider);

                if ((s3Client == null) || (mContext == null))
                    return;

                // Initializes TransferUtility, always do this before using it.
                transferUtility = new TransferUtility(s3Client, mContext);
                // Lowers this timer thread's priority so the walk and its waits yield to other
                // threads.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                if (!mWalkingUpload && isConnectedViaWifi())
                {
                    mWalkingUpload = true;
                    try
                    {
                        // Each walk starts at the root with a count of zero, so the batch limit
                        // applies per run; the finally clears the flag even if the walk throws.
                        walk(mUploadRootDir, 0);
                    }
                    finally
                    {
                        mWalkingUpload = false;
                    }
                }
                else
                {
                    Log.v(TAG, "No wifi connected. Not uploading.");
                }
                mUploadTimer = null;
            }
        };
        // The first run comes after wait ms, and later runs follow at fixed-delay spacing of
        // UPLOAD_PERIOD ms.
        mUploadTimer.schedule(mTimerTask, wait, UPLOAD_PERIOD);
    }

    private boolean isConnectedViaWifi()
    {
        if (mContext == null)
            return false;
        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before API 21 the Wi-Fi interface is queried directly; from 21 on, only the type of the
        // active network counts.
        if (Build.VERSION.SDK_INT < 21)
        {
            if (conMan == null)
                return false;
            //noinspection deprecation
            NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo == null)
                return false;
            return netInfo.isConnected();
        }

        NetworkInfo activeNetInfo = conMan.getActiveNetworkInfo();
        if (activeNetInfo != null)
            return activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
        return false;
    }

    /**
     * A callback for receiving the progress of the upload to S3.
     *
     */
    class FileUploadListener implements TransferListener
    {
        /**
         * Time the upload began, used only to log how long the transfer took.
         */
        final long   startTime;
        final File   inFile;

        /**
         * Path under the upload root, used only in log messages.
         */
        final String relativePath;

        FileUploadListener(long startTime, String relativePath, File inFile)
        {
            this.startTime = startTime;
            this.relativePath = relativePath;
            this.inFile = inFile;
        }

        @Override
        public void onError(int id, Exception ex)
        {
            Log.e(TAG, "uploadFileAws error " + ex.getMessage() + " for file " + inFile, ex);
            // Wakes the walk thread waiting in walk so it moves to the next file; the file is kept
            // on disk for a later run.
            synchronized (walkLock)
            {
                walkLock.notifyAll();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
        {
        }

        @Override
        public void onStateChanged(int id, TransferState newState)
        {
            Log.v(TAG, "uploadFileAws onStateChanged: " + newState + ", file: " + relativePath + ", upload-time: " + (System.currentTimeMillis() - startTime)
                    + " ms");
            synchronized (walkLock)
            {
                switch (newState)
                {
                // COMPLETED falls through to FAILED and CANCELED, so every final state wakes the
                // walk, but only COMPLETED deletes the file; other states do nothing.
                case COMPLETED:
                    // after successful upload, delete the file
                    if (inFile.exists())
                        inFile.delete();
                case FAILED:
                case CANCELED:
                    walkLock.notifyAll();
                }
            }
        }
    }

    /**
     * Monitor shared by walk and FileUploadListener: walk holds it while starting an upload and
     * waits on it, and the listener notifies it when a transfer ends.
     */
    Object                                            walkLock             = new Object();

    private CognitoCachingCredentialsProvider         credentialsProvider  = null;
    private AmazonS3Client                            s3Client             = null;
    private TransferUtility                           transferUtility      = null;

    // The following should be a public Identity pool
    String                                            AWS_IDENTITY_POOL    = "YOUR_AWS_IDENTITY_POOL_ID";

    private boolean uploadFileAws(File inFile, long now)
    {
        if (DISABLE_AWS)
        {
            Log.w(TAG, "AWS upload disabled");
            if (inFile.exists())
            {
                inFile.delete();
            }
            return true; // pretend it was uploaded
        }
        // Builds the object key from the path relative to the root: slashes become '!', every dot
        // gets the timestamp before it, and .bin gets the device id and version. For example,
        // sub/a.bin with now 1000 becomes sub!a_1000.bin, then sub!a_1000-<devid>-<version>.bin.
        String relativePath = inFile.getAbsolutePath().substring(mUploadRootDir.getAbsolutePath().length() + 1);
        String timeStr = relativePath.replace('/', '!').replace(".", "_" + now + ".");
        String devPath = timeStr.replace(".bin", "-" + mDevid + "-" + mVersion + ".bin");
        Log.v(TAG, "uploadFileAws uploading file: " + relativePath + " as S3 cloud path " + devPath);

        // Initiate the upload
        TransferObserver observer = transferUtility.upload(mBucket, /* The bucket to upload to */
                devPath, /* The key for the uploaded object */
                inFile /* The file where the data to upload exists */
        );

        // The listener receives now, so the logged time covers the whole transfer.
        observer.setTransferListener(new FileUploadListener(now, relativePath, inFile));

        // Returns true once the upload has started; its outcome arrives only through the listener.
        return true;
    }

    /**
     * Walk through a dir and upload any files. Note that this is initiated from
     * a timer thread and must not be run on the main thread.
     * 
     * @param inFile
     *            The top of the directory hierarchy or a single file.
     * @param fileCount
     *            The number of files already uploaded in this instance.
     * @return The new file count.
     */
    private int walk(File inFile, int fileCount)
    {
        // Checked on entry to every call, so once the limit is counted, the remaining siblings are
        // skipped.
        if (MAX_FILES_PER_BATCH <= fileCount)
        {
            // stop once the batch limit is reached
            return fileCount;
        }
        if (inFile.isDirectory())
        {
            // list returns null when the directory cannot be read, and then nothing below it is
            // walked.
            String list[] = inFile.list();
            if (list != null)
            {
                for (int i = 0; i < list.length; i++)
                {
                    fileCount = walk(new File(inFile, list[i]), fileCount);
                }
            }
        }
        else
        {
            synchronized (walkLock)
            {
                // Wait here until the upload listener signals completion or the timeout expires.
                Log.v(TAG, "Walk file for upload: " + inFile);
  
                long now = System.currentTimeMillis();
                if (uploadFileAws(inFile, now))
                {
                    try
                    {
                        // wait releases walkLock so the listener can enter its synchronized block
                        // and notify. Because the lock is held from before the upload starts, a
                        // notify cannot arrive before this wait begins.
                        walkLock.wait(TIMEOUT);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    // Elapsed time alone decides whether the timeout is logged, so any earlier
                    // wake-up counts as an end; with DISABLE_AWS nothing notifies, and each file
                    // waits the full TIMEOUT.
                    if ((System.currentTimeMillis() - now) >= TIMEOUT)
                    {
                        Log.e(TAG, "Timeout for " + inFile + " - failed to get notification?");
                    }
                    // The file is counted whether its transfer succeeded, failed or timed out.
                    fileCount++; // count only actual uploads
                }
            }
        }
        return fileCount;
    }

    public void cancel()
    {
        // Stops further runs of the task; a walk that is already running continues to its end.
        mTimerTask.cancel();
    }

    /**
     * Get a unique id for the device.
     * 
     * @return String
     */
    public String devid()
    {
        String deviceId;

        String serial = android.os.Build.SERIAL;
        // The ANDROID_ID fallback is taken only when SERIAL equals the literal unknown.
        if (serial.equals("unknown"))
        {
            // No serial available, fall back to android_id
            deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else
        {
            deviceId = serial;
        }
        // The leading empty string turns each term into string concatenation instead of addition,
        // which appends ten digits, each a field's length mod 10; for example, a BRAND of length 6
        // adds 6 and one of length 12 adds 2.
        deviceId += "" + android.os.Build.BOARD.length() % 10 + android.os.Build.BRAND.length() % 10
                + android.os.Build.CPU_ABI.length() % 10 + android.os.Build.DEVICE.length() % 10
                + android.os.Build.DISPLAY.length() % 10 + android.os.Build.HOST.length() % 10
                + android.os.Build.ID.length() % 10 + android.os.Build.MANUFACTURER.length() % 10
                + android.os.Build.MODEL.length() % 10 + android.os.Build.PRODUCT.length() % 10;
        return deviceId;
    }

    /**
     * Get the upload directory for a particular use case. The directory is
     * created on the first call to this function.
     * 
     * @param dirName
     *            The sub directory name.
     * @return The new directory.
     */
    public File getUploadDir(String dirName)
    {
        // Calling mkdirs on every call leaves an existing directory as it is; files written here
        // are picked up by the next walk.
        File dir = new File(getUploadRootDir(), dirName);
        dir.mkdirs();
        return dir;
    }

    public void schedule()
    {
        // The first walk runs five seconds after scheduling.
        initTimer(5000);

    }

    public void uploadString(File dir, String fileName, String msg)
    {
        Log.d(TAG, "Saving utf-8: " + fileName);
        // Overwrites any existing file with the same name; the file is closed on every path.
        try (FileOutputStream fOut = new FileOutputStream(new File(dir, fileName)))
        {
            OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
            // Two comment lines precede msg, marking the file as UTF-8 text.
            osw.write("# -*- mode:text; coding:utf-8; -*-\n");
            osw.write("# --------------------------------\n");
            osw.write(msg);
            // Closing the writer flushes its buffered text to the file.
            osw.close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
