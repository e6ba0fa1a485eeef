/*
 * Queues files in an app-private "upload" directory and sends them to an S3 bucket from a
 * low-priority background thread, but only while Wi-Fi is connected. setContext must be called
 * before the first getDataUpload, because the constructor reads the stored Context to place the
 * directory. Callers put files in the directory (uploadString writes one) and then call
 * startThread. Each pass of the thread lists the directory tree, submits files through
 * TransferUtility, records each observer in mTransfers, and sleeps. A completed transfer deletes
 * its file and its record, so the file leaves later listings; the thread exits when the tree is
 * empty or when stop interrupts it.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataUpload implements AWSCredentialsProvider
{
    private static String TAG = "DataUpload";

    /**
     * Shared by every method that needs Android services; the constructor, the Wi-Fi check and
     * uploadFileAws all read it.
     */
    private static Context TheContext;
    /**
     * Created on the first getDataUpload call and reused afterwards.
     */
    private static DataUpload TheDataUpload;
    /**
     * Milliseconds the upload thread sleeps between passes.
     */
    private static int ThePeriod = 5000;

    public static void setContext(Context context) {
        TheContext = context;
    }

    File mUploadDir;
    private String[] mPendingFiles = null;
    private boolean haveThread;
    private Thread mUploadThread;
    /**
     * The last transfer of each file sent, so that a file is not sent again while it is under way.
     */
    private final Map<File, TransferObserver> mTransfers = new ConcurrentHashMap<>();
    /**
     * Replaced on every uploadFileAws call and null until the first one, so getCredentials and
     * refresh depend on an upload having been attempted.
     */
    CognitoCredentialsProvider mAwsCredentialsProvider;
    /**
     * Bucket name passed to every TransferUtility.upload call.
     */
    String mUploadBucket = "com.veldenia.voiceselfie";

    private DataUpload() {
        // Reads TheContext, so setContext must already have run; mkdirs creates the directory and
        // its parents only when they are missing.
        mUploadDir = new File(TheContext.getFilesDir(), "upload");
        Log.d(TAG,"upload directory is: " + mUploadDir.toString());
        mUploadDir.mkdirs();
    }

    public static DataUpload getDataUpload() {
        if ( TheDataUpload == null )
            TheDataUpload = new DataUpload();
        return TheDataUpload;
    }

    public File getUploadDir() {
        return mUploadDir;
    }

    /**
     * The flag is set before the thread starts, and the thread clears it on exit without the lock,
     * so startThread may run again once a pass finds the directory empty.
     */
    public synchronized void startThread() {
        if ( !haveThread ) {
            haveThread = true;
            startUploadThread();
        }
    }

    /**
     * Interrupts the thread and waits for it to end. The thread checks the interrupt between files
     * and before sleeping, and an interrupted sleep breaks its loop, so join returns after at most
     * the current step. Transfers already handed to TransferUtility are not touched here.
     */
    public synchronized void stop() {
        if(haveThread) {
            Log.d( TAG, "Cancelling uploads." );
            mUploadThread.interrupt();
            try {
                mUploadThread.join();
            } catch ( InterruptedException e ) {
                Log.e( TAG, "Interrupted while waiting for upload thread to finish." );
            }

        }
    }

    void startUploadThread()
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                Thread myThread = Thread.currentThread();
                // Lowest priority, so the polling loop yields to the UI and other work.
                myThread.setPriority(Thread.MIN_PRIORITY);
                while (!myThread.isInterrupted()) {
                    // Paths relative to mUploadDir, for example "a/b.txt" for upload/a/b.txt,
                    // rebuilt into full paths below.
                    String[] children = list(mUploadDir, "", new ArrayList<String>()).toArray(new String[0]);
                    // The thread ends as soon as no file is left in the directory or below it, so
                    // startThread has to be called again after new files are queued.
                    if(children.length <= 0) {
                        Log.d(TAG, "Nothing to upload");
                        break;
                    }
                    if(isConnectedViaWifi()) {
                        // Each pass submits at most 20 files; with 45 queued it takes three
                        // passes, about 10 seconds of sleeps in between. A file still under way
                        // is skipped and not counted.
                        for (int i = 0, sent = 0; i < children.length && sent < 20; i++) {
                            if(myThread.isInterrupted())
                                break;
                            // exists is checked again because a transfer that completed after the
                            // listing may already have deleted the file.
                            File file = new File(mUploadDir, children[i]);
                            if(file.exists() && !isSending(file) && uploadFileAws(file))
                                sent++;
                        }
                    }
                    else {
                        Log.d(TAG, "No wifi connection, can't upload");
                    }

                    try
                    {
                        // A pending interrupt skips the sleep; an interrupt during the sleep lands
                        // in the catch and ends the loop.
                        if(!myThread.isInterrupted()) {
                            Thread.sleep(ThePeriod);
                        }
                    } catch ( InterruptedException iex ) {
                        break;
                    }
                }
                Log.i(TAG, "File polling thread exiting");
                // Cleared on every way out of the loop, so a later startThread can start a fresh
                // thread.
                haveThread = false;
            }
        };
        mUploadThread = new Thread( runnable );
        mUploadThread.start();
    }

    /**
     * Adds the paths of the files under dir, relative to the upload directory, to files; a file
     * queued in a subdirectory is listed too.
     */
    private List<String> list(File dir, String prefix, List<String> files) {
        // list returns null when dir is not a directory or cannot be read; the loop condition
        // treats that as empty.
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            File file = new File(dir, names[i]);
            if (file.isDirectory())
                list(file, prefix + names[i] + "/", files);
            else
                files.add(prefix + names[i]);
        }
        return files;
    }

    /**
     * True while the file's last transfer has not ended as COMPLETED, FAILED or CANCELED; its
     * state is read again from the transfer records.
     */
    private boolean isSending(File file) {
        TransferObserver observer = mTransfers.get(file);
        if (observer == null)
            return false;
        observer.refresh();
        TransferState state = observer.getState();
        return state != TransferState.COMPLETED && state != TransferState.FAILED && state != TransferState.CANCELED;
    }

    @Override
    public AWSCredentials getCredentials() {
        // Delegates to the provider made by the latest uploadFileAws call.
        return mAwsCredentialsProvider.getCredentials();
    }

    @Override
    public void refresh() {
        mAwsCredentialsProvider.refresh();
    }

    /**
     * True only when the context, the connectivity service and the Wi-Fi network info are all
     * present and that network reports connected; any missing piece gives false.
     */
    private boolean isConnectedViaWifi() {
        if(TheContext == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) TheContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo nw = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nw == null)
            return false;
        return nw.isConnected();
    }

    private boolean uploadFileAws(final File inFile) {
        if(TheContext == null)
            return false;
        // A new credentials provider, S3 client and TransferUtility are built for each file.
        mAwsCredentialsProvider = new CognitoCachingCredentialsProvider(TheContext,
            "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
            Regions.US_EAST_1); // Region
        AmazonS3Client s3Client = new AmazonS3Client(mAwsCredentialsProvider);
        // upload the File
        TransferUtility transferUtility = new TransferUtility(s3Client, TheContext);
        Log.i(TAG,"uploadFileAws: " + inFile);

        // Strips the upload directory prefix and then prepends the app version and phone id from
        // ContextInfo. With upload directory D, D/a/b.txt becomes "a/b.txt" and then
        // "<version>/<phoneId>/a/b.txt".
        String bucketPath = inFile.getPath().replace(mUploadDir.getPath()+"/","");
        bucketPath = ContextInfo.getApplicationVersion(TheContext)+"/"+ContextInfo.getPhoneId()+"/"+bucketPath;

        Log.d(TAG, "BucketPath is: " + bucketPath + "  File is: " + inFile.toString());

        try {
            TransferObserver observer =
                transferUtility.upload(mUploadBucket, bucketPath, inFile);
            // Recorded before the listener is attached, so the next pass's isSending already sees
            // this transfer.
            mTransfers.put(inFile, observer);
            observer.setTransferListener(new TransferListener()
            {
                @Override
                public void onStateChanged(int id, TransferState state)
                {
                    Log.i(TAG, "dataUpload onStateChanged: " + state);
                    // Only COMPLETED deletes the file and drops its record. After FAILED or
                    // CANCELED both remain, isSending then reports false, and the file is
                    // submitted again on a later pass.
                    if(TransferState.COMPLETED.equals(state)) {
                        Log.i(TAG, "Upload completed, deleting " + inFile.toString());
                        inFile.delete();
                        mTransfers.remove(inFile);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                {
                }

                @Override
                public void onError(int id, Exception error)
                {
                    // Errors are only logged; the state callback decides whether the file is
                    // resent.
                    Log.e(TAG, "AWS error: id=" + id + " Exception: " + error.getMessage());
                }
            });
        } catch ( IllegalStateException iex ) {
            Log.d(TAG, "Cannot upload when app is in background");
        } catch ( IllegalArgumentException iex ) {
            Log.d(TAG, "Not ready");
        }

        // Returns true whenever TheContext is set, including after a caught exception, so such an
        // attempt still counts toward the per-pass limit of 20.
        return true;
    }

    /**
     * Builds five "KEY: value" lines from android.os.Build, each ending in a newline, such as
     * "MODEL: x"; it logs and returns the text and writes nothing to the upload directory.
     */
    public String user ( ) {
        StringBuffer user = new StringBuffer();

        user.append("BRAND: ");
        user.append(android.os.Build.BRAND);
        user.append("\n");

        user.append("MODEL: ");
        user.append(android.os.Build.MODEL);
        user.append("\n");

        user.append("MANUFACTURER: ");
        user.append(Build.MANUFACTURER);
        user.append("\n");

        user.append("PRODUCT: ");
        user.append(Build.PRODUCT);
        user.append("\n");

        user.append("ANDROID_VERSION: ");
        user.append(Build.VERSION.RELEASE);
        user.append("\n");

        Log.d(TAG,user.toString());

        return user.toString();
    }

    /**
     * Writes into the upload directory so a later pass of the upload thread picks the file up; it
     * does not start the thread.
     */
    public void uploadString ( String name, String value ) {
        Log.d(TAG, "Saving utf-8: " + name);
        // A name containing "/" needs its subdirectory to exist already, or this throws
        // FileNotFoundException, which is only printed. The file is closed on every path.
        try (FileOutputStream fileWriter = new FileOutputStream(mUploadDir + "/" + name)) {
            // Encodes the header lines and value as UTF-8.
            OutputStreamWriter out = new OutputStreamWriter(fileWriter,"UTF-8");

            out.write("# -*- mode:text; coding:utf-8; -*-\n"); // this will open up emacs correctly from unix
            out.write("# --------------------------------\n");
            out.write(value);
            // Closing the writer flushes its buffered characters into the stream before
            // try-with-resources closes the stream; without it the text could be lost.
            out.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
