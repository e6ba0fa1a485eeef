/*
 * Listens on the microphone through the speech SDK with one spotting model, on a thread of its
 * own, and tells MainActivity through its handler: MSG_TRIGGER each time the phrase is heard, and
 * MSG_TIMEOUT when the countdown set by setTimeout runs out without a resetCountdown. A model that
 * names an existing file is an enrolled one; any other name is looked up under assets/models/.
 */
package com.veldenia.speech.camapp;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veldenia.speech.snsr.SnsrRC;
import com.veldenia.speech.snsr.SnsrSession;
import com.veldenia.speech.snsr.SnsrStream;

import java.io.File;
import java.io.IOException;

public class Phrasespot implements SnsrSession.Listener {
    private static final String TAG = "Phrasespot";

    private final Handler mHandler;
    private final String mModelFile;
    private int mTimeoutSeconds;
    private Thread mThread;

    private final Runnable mTimeout = new Runnable() {
        public void run() {
            send(ActivityMessage.MSG_TIMEOUT);
        }
    };

    Phrasespot(Handler handler, String modelFile) {
        mHandler = handler;
        mModelFile = modelFile;
    }

    String getCurrentModelFile() {
        return mModelFile;
    }

    void setTimeout(int seconds) {
        mTimeoutSeconds = seconds;
    }

    // Starts the countdown again from the full timeout.
    void resetCountdown() {
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, mTimeoutSeconds * 1000L);
    }

    boolean isRunning() {
        return mThread != null && mThread.isAlive();
    }

    void start() {
        mThread = new Thread(new Runnable() {
            public void run() {
                listen();
            }
        }, TAG);
        mThread.start();
    }

    private void listen() {
        boolean enrolled = mModelFile != null && new File(mModelFile).exists();
        String path = enrolled ? mModelFile : "assets/models/" + mModelFile;
        SnsrSession session = new SnsrSession();
        try {
            SnsrStream audio = SnsrStream.fromAudioDevice(MediaRecorder.AudioSource.MIC,
                    SnsrStream.DEFAULT_SAMPLE_RATE);
            session.load(path).require("task-type", "phrasespot");
            session.setHandler("^result", this);
            session.setStream("->audio-pcm", audio);
            audio.open();
            Log.i(TAG, "Spotting ended: " + session.run());
        } catch (IOException e) {
            Log.e(TAG, "Cannot spot with " + path + ": " + e.getMessage());
        }
        session.release();
    }

    @Override
    public SnsrRC onEvent(SnsrSession session, String event) {
        Log.i(TAG, "Heard the phrase of " + mModelFile);
        send(ActivityMessage.MSG_TRIGGER);
        return SnsrRC.OK;
    }

    // Ends the countdown and the listening thread; returns once the microphone is released.
    void stop() {
        mHandler.removeCallbacks(mTimeout);
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                // just proceed on
            }
            mThread = null;
        }
    }

    private void send(ActivityMessage type) {
        Message m = new Message();
        Bundle b = new Bundle();
        b.putString("message", type.toString());
        m.setData(b);
        mHandler.sendMessage(m);
    }
}
