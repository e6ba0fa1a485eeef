/*
 * Decides on each launch whether to ask the user to rate the app, and keeps all of its state in
 * the "apprater" shared preferences so that state survives restarts. app_launched counts launches
 * and stamps the first launch time. Once both the launch threshold and the day threshold are met,
 * it opens the thanks dialog, or it goes straight to the rate dialog if the user has already said
 * yes there. The button handlers write back through the editor that app_launched passed in:
 * choosing later raises a postponement counter and restarts the window with the longer
 * remind-later thresholds, while rating, declining or sending feedback sets the flag that stops
 * all further prompts. Every member is static, so thresholds changed through the setters apply to
 * the whole process.
 */
package com.veldenia.speech.camapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Class that allows the app to better interact with the users, in order to show the option to rate the app or send feedback
 * It also keeps some usage data (launch count, first launch date, version name)
 */

public class AppRater {
	private final static String TAG = "AppRater";
	private final static String PREF_NAME = "apprater"; // name for app launch/install preferences holder

	// Set some variables that apply to all of apps
	private final static int LAUNCHES_UNTIL_PROMPT = 15; // # of times user must launch application before gets prompt
	private final static int DAYS_UNTIL_PROMPT = 2; // # of days user must have kept the application before be prompted
	/**
	 * Not final, so the setters and the five-argument app_launched can replace it, and the day
	 * value on the next line, for the rest of the process. Both are used in place of the normal
	 * thresholds once the user has chosen later.
	 */
	private static int LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER = 20; // # of times user must launch application before gets prompt
	private static int DAYS_UNTIL_PROMPT_FOR_REMIND_LATER = 5; // # of days user must have kept the application before be prompted
	/**
	 * When true, app_launched compares the installed version name with the stored one and wipes
	 * every counter when they differ. It starts false and no method here changes it, so that check
	 * is skipped.
	 */
	private static boolean isVersionNameCheckEnabled = false;
	/**
	 * Gates the feedback dialog that the thanks dialog's negative button opens.
	 */
	private final static boolean ENABLE_FEEDBACK_DIALOG = true;
	private static int TIMES_TO_SHOW_RATING = 3; // Max number of times to show app rate dialog
	private static int TIMES_TO_SHOW_THANKS = 3; // Max number of times to show app thanks dialog

	// SharedPrefs keys here
	private static final String PREF_LAUNCH_COUNT = "launch_count"; // number of times the app was launched
	private static final String PREF_FIRST_LAUNCHED = "date_first_launch"; // time of the first launch
	private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again"; // don't show again
	private static final String PREF_REMIND_LATER = "remind_me_later"; // press "remind me later"
	private static final String PREF_APP_VERSION_NAME = "app_version_name"; // saves the app version name to be tracked if the version changes
	private static final String PREF_SKIP_THANKS = "skip_thanks"; // should we bypass the thanks dialog?
	/**
	 * Counts how many times the user chose later on the rate dialog. app_launched compares it with
	 * TIMES_TO_SHOW_RATING.
	 */
	private static final String PREF_TIMES_SHOWN_RATING = "times_shown_rating";
	/**
	 * Counts how many times the user chose later on the thanks dialog. app_launched compares it
	 * with TIMES_TO_SHOW_THANKS.
	 */
	private static final String PREF_TIMES_SHOWN_THANKS = "times_shown_thanks";

	/**
	 * Only the static field changes and nothing is written to preferences, so the value must be
	 * set again after the process restarts.
	 */
	public static void setNumDaysForRemindLater(int numDays) {
		DAYS_UNTIL_PROMPT_FOR_REMIND_LATER = numDays;
	}

	public static void setNumLaunchesForRemindLater(int numLaunches) {
		LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER = numLaunches;
	}

	/**
	 * Uses the default thresholds of 2 days and 15 launches.
	 */
	public static void app_launched(Context mContext) {
		app_launched(mContext, DAYS_UNTIL_PROMPT, LAUNCHES_UNTIL_PROMPT);
	}

	public static void app_launched(Context mContext,
			int daysUntilPrompt,
			int launchesUntilPrompt,
			int daysUntilPromptForRemindLater,
			int launchesUntilPromptForRemindLater) {
		// The remind-later thresholds are set before delegating, so they stay in force for every
		// later call as well.
		setNumDaysForRemindLater(daysUntilPromptForRemindLater);
		setNumLaunchesForRemindLater(launchesUntilPromptForRemindLater);
		app_launched(mContext, daysUntilPrompt, launchesUntilPrompt);
	}

	public static void app_launched(Context mContext, int daysUntilPrompt, int launchesUntilPrompt) {
		// Every read and write in this class goes to this single preference file.
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// Becomes true once the user answers yes on the thanks dialog. From then on only the rate
		// dialog is shown, and only its cap applies.
		boolean skipThanksDialog = prefs.getBoolean(PREF_SKIP_THANKS, false);
		Log.d(TAG, "skipThanks is: " + skipThanksDialog);

		if (isVersionNameCheckEnabled) {
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				String versionName = pInfo.versionName;

				if (!versionName.equals(prefs.getString(PREF_APP_VERSION_NAME, ""))) { // did we update to a different version?
					// Set saved version name to the current one
					prefsEditor.putString(PREF_APP_VERSION_NAME, versionName);

					// Reset counters to apply to the new version
					resetData(mContext);
					// resetData writes through its own editor and applies at once, and this editor
					// then saves the version name. Because apply updates the in-memory values
					// immediately, the checks below already see the reset counters.
					prefsEditor.apply();
				}
			} catch (Exception e) {
				// If package info cannot be read, only the version check is skipped; the launch is
				// still counted.
				e.printStackTrace();
			}
		}

		// Don't show dialog again
		if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
			// Returns before the counter is incremented, so after dontShowAgain the stored launch
			// count stays at zero.
			return;
		}

		// Don't show dialog again if already shown max times
		if (skipThanksDialog && prefs.getInt(PREF_TIMES_SHOWN_RATING, 0) >= TIMES_TO_SHOW_RATING) {
			// A fresh editor is used here. Besides setting the stop flag, it also resets the
			// launch count and the first-launch time.
			dontShowAgain(prefs.edit());
			return;
		}

		// Applies the same cap rule to the thanks dialog, counted only while the user has not yet
		// said yes.
		if (!skipThanksDialog && prefs.getInt(PREF_TIMES_SHOWN_THANKS, 0) >= TIMES_TO_SHOW_THANKS) {
			dontShowAgain(prefs.edit());
			return;
		}

		// If user has chosen to postpone, then need to check for different date thresholds and prompts
		if (prefs.getBoolean(PREF_REMIND_LATER, false)) {
			// Example: after later, the prompt needs 20 launches and 5 days instead of 15 and 2.
			// The days are counted from the time that restartCounters stored.
			daysUntilPrompt = DAYS_UNTIL_PROMPT_FOR_REMIND_LATER;
			launchesUntilPrompt = LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER;
		}

		// Increment launch counter
		long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		prefsEditor.putLong(PREF_LAUNCH_COUNT, launch_count);

		// Get date of first launch
		long date_firstLaunch = prefs.getLong(PREF_FIRST_LAUNCHED, 0);

		// Check first launch date
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			prefsEditor.putLong(PREF_FIRST_LAUNCHED, date_firstLaunch);
		}

		// Apply all changes
		prefsEditor.apply();

		// Let's decide if we should show the dialog now
		Log.d(TAG, "launch count: " + launch_count + " launches: " + launchesUntilPrompt);
		long currentTime = System.currentTimeMillis();
		// The 24L literal makes the product a long. Two days give 172,800,000 ms, and thirty days
		// give 2,592,000,000 ms, which would overflow an int multiplication.
		long dateThreshold = date_firstLaunch + daysUntilPrompt * 24L * 60 * 60 * 1000;
		Log.d(TAG, "current time: " + currentTime + " first launch: " + date_firstLaunch + " date Threshold: " + dateThreshold);

		// Wait at least n days AND m launches before opening
		if (launch_count >= launchesUntilPrompt && currentTime >= dateThreshold) {
			// Show dialog one way or another
			if (skipThanksDialog) {
				// Show the rate dialog
				showRateAlertDialog(mContext, prefsEditor);
			} else {
				// show thanks dialog
				showThanksDialog(mContext, prefsEditor);
			}
		}
	}

	/**
	 * Passes no editor, so rate now, no thanks and later leave the stored state unchanged. The dialog
	 * opens regardless of any threshold.
	 */
	public static void showRateDialog(Context mContext) {
		AppRater.showRateAlertDialog(mContext, null);
	}

	// Open the app's store page so the user can rate it
	public static void rateNow(Context mContext, String from) {
		// The market scheme needs an installed store app to handle it. Without one, startActivity
		// throws ActivityNotFoundException and only a toast is shown.
		Uri uri = Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, " Sorry, Not able to open!", Toast.LENGTH_SHORT).show();
		}
	}

	public static void showThanksDialog(final Context mContext, final SharedPreferences.Editor editor) {
		// Unlike the other two dialogs, this one is cancelable. Cancelling it touches no
		// preference, so the next launch, still past both thresholds, shows it again.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.apprater_dialog_title_thanks);
		builder.setMessage(R.string.apprater_dialog_msg_thanks);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:
					// Storing skip_thanks first makes every later launch go straight to the rate
					// dialog.
					editor.putBoolean(PREF_SKIP_THANKS, true);
					editor.apply();

					// Passes the same editor along, so the rate dialog's buttons write to the same
					// preference file.
					showRateAlertDialog(mContext, editor);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					if (ENABLE_FEEDBACK_DIALOG) {
						// Both buttons of the feedback dialog set the stop flag, so this path ends
						// prompting whichever button is chosen.
						showHelpImproveAppLockDialog(mContext, editor);
					}
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					// Records one postponement and restarts the window with the remind-later
					// thresholds.
					showThanksLater(mContext, editor);
					dialog.dismiss();
					break;
				}
			}
		};

		builder.setPositiveButton(R.string.apprater_button_yes, dialogClickListener);
		builder.setNegativeButton(R.string.apprater_button_not_really, dialogClickListener);
		builder.setNeutralButton(R.string.apprater_button_dismiss, dialogClickListener);
		builder.show();
	}

	private static void showRateAlertDialog(final Context mContext, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.apprater_dialog_title_rate);
		builder.setMessage(R.string.apprater_dialog_msg_rate);

		// The dialog cannot be cancelled, so the user must pick one of the three buttons. A choice
		// is therefore always recorded when an editor is present.
		builder.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					rateNow(mContext, "rating_request");
					// Future prompts stop whether or not the store page actually opened.
					dontShowAgain(editor);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dontShowAgain(editor);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					// Counts one postponement toward TIMES_TO_SHOW_RATING and restarts the window.
					showRateAppLater(mContext, editor);
					dialog.dismiss();
					break;
				}
			}
		};

		builder.setPositiveButton(R.string.apprater_button_rate_now, dialogClickListener);
		builder.setNegativeButton(R.string.apprater_button_no_thanks, dialogClickListener);
		builder.setNeutralButton(R.string.apprater_button_later, dialogClickListener);
		builder.show();
	}

	private static void showHelpImproveAppLockDialog(final Context mContext, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.apprater_dialog_title_feedback);
		builder.setMessage(R.string.apprater_dialog_msg_feedback);
		// This dialog cannot be cancelled either, so either button ends all prompting.
		builder.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					improveApp(mContext);
					dontShowAgain(editor);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dontShowAgain(editor);
					dialog.dismiss();
					break;
				}
			}
		};

		builder.setPositiveButton(R.string.apprater_button_provide_feedback, dialogClickListener);
		builder.setNegativeButton(R.string.apprater_button_no_thanks, dialogClickListener);
		builder.show();
	}

	// Don't show the dialog again
	private static void dontShowAgain(SharedPreferences.Editor editor) {
		// With a null editor, as passed by showRateDialog, this method does nothing.
		if (editor != null) {
			editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
			editor.putBoolean(PREF_REMIND_LATER, false);
			editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
			editor.putLong(PREF_LAUNCH_COUNT, 0);
			editor.apply();
		}
	}

	// Restart both the first launch and launch counter
	private static void restartCounters(SharedPreferences.Editor editor) {
		if (editor != null) {
			editor.putBoolean(PREF_DONT_SHOW_AGAIN, false);
			// Setting remind_later makes the next app_launched use the longer remind-later
			// thresholds, measured from the time stored on the next line.
			editor.putBoolean(PREF_REMIND_LATER, true);
			editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
			editor.putLong(PREF_LAUNCH_COUNT, 0);
			editor.apply();
		}
	}

	// Open an email chooser so the user can send feedback
	private static void improveApp(Context mContext) {
		// Sent through a chooser so the user picks the mail app. The address, subject and chooser
		// title all come from string resources.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String to[] = {mContext.getString(R.string.apprater_email_address_feedback)};
		sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.apprater_email_subject_feedback));
		sendIntent.setType("message/rfc822");
		// Start the chooser in a new task
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mContext.startActivity(Intent.createChooser(sendIntent, mContext.getString(R.string.apprater_email_title_feedback)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(mContext, R.string.apprater_no_email_clients_msg, Toast.LENGTH_SHORT).show();
		}
	}

	private static void showRateAppLater(final Context mContext, final SharedPreferences.Editor editor) {
		// Without an editor, as from showRateDialog, later stores nothing either.
		if (editor == null)
			return;
		// Reads the count through a fresh SharedPreferences. Because apply updates memory at once,
		// the value includes earlier postponements in this process; for example, a stored 3
		// becomes 4.
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int timesShown = prefs.getInt(PREF_TIMES_SHOWN_RATING, 0);

		editor.putInt(PREF_TIMES_SHOWN_RATING, timesShown+1);
		editor.apply();
		
		// restartCounters applies the same editor again, so both the new count and the restarted
		// window are stored.
		restartCounters(editor);
	}

	private static void showThanksLater(Context mContext, SharedPreferences.Editor editor) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int timesShown = prefs.getInt(PREF_TIMES_SHOWN_THANKS, 0);

		editor.putInt(PREF_TIMES_SHOWN_THANKS, timesShown+1);
		editor.apply();

		restartCounters(editor);
	}	

	// Save the date when this was first launched and set launch count to zero
	public static void resetData(Context mContext) {
		// Uses its own editor rather than one passed in, so it can be called at any time,
		// including from the version check in app_launched.
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Clears both flags and both postponement counts, so prompting starts over from now with
		// the default thresholds.
		editor.putBoolean(PREF_DONT_SHOW_AGAIN, false);
		editor.putBoolean(PREF_REMIND_LATER, false);
		editor.putInt(PREF_TIMES_SHOWN_RATING, 0);
		editor.putInt(PREF_TIMES_SHOWN_THANKS, 0);
		editor.putLong(PREF_LAUNCH_COUNT, 0);
		editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
		editor.apply();
	}
}
