/*
 * Writes a block of image bytes to a file on a worker thread, then posts a MSG_SAVE_PIC_DONE
 * message carrying the file path to the given Handler. A failed write is only logged, and the done
 * message is sent whether or not the write succeeded.
 */
package com.veldenia.speech.camapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class RunSavePic extends Thread {
	private static final String TAG = "RunSavePic";

	Handler mHandler;
	File mFile;
	byte[] mData;

	RunSavePic(Handler handler, File file, byte[] data) {
		mHandler = handler;
		mFile = file;
		mData = data;
	}

	public void run() {
		try (FileOutputStream outStream = new FileOutputStream(mFile)) {
			outStream.write(mData);
		} catch (Exception e) {
			Log.e(TAG, "Error writing jpeg: " + e.getMessage());
		}
		// Reached after both success and failure, so the receiver always learns the save finished,
		// but is not told whether it worked.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("message",
				ActivityMessage.MSG_SAVE_PIC_DONE.toString());
		data.putString("file", mFile.toString());
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
