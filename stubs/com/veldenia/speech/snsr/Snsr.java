/*
 * Stand-in for the speech recognizer SDK, which can't be had here: only the members the app
 * calls. init keeps the application context so that a path starting "assets/" loads from the
 * app's assets.
 */
package com.veldenia.speech.snsr;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Snsr {
    static final String ASSETS = "assets/";
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    static InputStream open(String path) throws IOException {
        if (path.startsWith(ASSETS)) {
            if (context == null)
                throw new IOException("Snsr.init was not called");
            return context.getAssets().open(path.substring(ASSETS.length()));
        }
        return new FileInputStream(path);
    }
}
