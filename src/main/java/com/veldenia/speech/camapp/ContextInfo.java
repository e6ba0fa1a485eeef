/*
 * Facts about the app and the device: the version name, an id for the phone, and whether another
 * app is installed.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class ContextInfo {

    /**
     * Returns the versionName of this app, or "unknown" when the package cannot be read.
     */
    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * The serial number where the device reports one, else a hash of its build fingerprint.
     */
    public static String getPhoneId() {
        String serial = Build.SERIAL;
        if (serial != null && !serial.equals(Build.UNKNOWN))
            return serial;
        return Integer.toHexString(Build.FINGERPRINT.hashCode());
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
