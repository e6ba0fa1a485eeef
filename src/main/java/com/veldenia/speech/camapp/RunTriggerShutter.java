/*
 * Runs a shutter countdown on its own thread and reports to a Handler. While MainActivity's
 * trigger delay, in seconds, is running, it posts a MSG_SHUTTER_COUNTDOWN message about every 100
 * ms carrying the end time. When the time runs out it posts MSG_BURST. If the thread is
 * interrupted, it posts one last countdown message with end time 0 and no burst.
 */
package com.veldenia.speech.camapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class RunTriggerShutter extends Thread {
    static final String endTimeKey = "endtime";
    
    Handler mHandler;
    
    RunTriggerShutter(Handler handler) {
        mHandler = handler;
    }
    
    public void run() {
        // The delay is in seconds: a delay of 3 gives about 30 countdown messages, and a delay of
        // 0 skips the loop and fires the burst at once.
        long endTime = MainActivity.getTriggerDelay() * 1000 + System.currentTimeMillis();
        
        try {
            while (System.currentTimeMillis() < endTime && !isInterrupted()) {
                sendCountdownMessage(endTime);
                Thread.sleep(100);
            }
            // An interrupt that came between two sleeps cancels too.
            if (isInterrupted())
                throw new InterruptedException();
        } catch (InterruptedException e) {
            // An end time of 0 tells the receiver the countdown was cancelled, and the early
            // return keeps the burst message from being sent.
            sendCountdownMessage(0);
            return;
        }
        sendDoShutterMessage();
    }

    void sendCountdownMessage(long endTime) {
        Message msg = new Message();
        Bundle b = new Bundle();
        // The absolute end time in milliseconds is sent rather than a remaining count, so the
        // receiver works out what is left from its own clock.
        b.putLong(endTimeKey, endTime);
        b.putString("message", ActivityMessage.MSG_SHUTTER_COUNTDOWN.toString());
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    void sendDoShutterMessage() {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("message", ActivityMessage.MSG_BURST.toString());
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

}
