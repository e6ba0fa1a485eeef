/*
 * Launches the app once, takes the latest dialog and, when it is an AlertDialog, prints its title,
 * message and button labels between two rules to standard output; nothing is asserted.
 */
package com.veldenia.speech.camapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the launcher activity under Robolectric, with the host's
 * cameras, preview surface and microphone, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host.setUp();
        Host.launch();
        // Without an AlertDialog only the two rules are printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder screen = new StringBuilder("\n=== Screen ===\n");
        if (dialog instanceof AlertDialog) {
            screen.append("Dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append("\n\n");
            screen.append(shadowOf((AlertDialog) dialog).getMessage()).append("\n");
            // Labels come in negative, neutral, positive order; a hidden or empty button is left
            // out.
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL,
                    AlertDialog.BUTTON_POSITIVE}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0)
                    screen.append("[").append(b.getText()).append("] ");
            }
        }
        System.out.println(screen.append("\n==============\n"));
    }
}
