/*
 * Shows the license text from the eula.txt asset once per app version code and then opens
 * MainActivity in a new task. The preference key joins R.string.eula_prefix with versionCode.
 * Agreeing stores true under that key, so later launches of the same version go straight to
 * MainActivity, while a new versionCode asks again. Disagreeing or cancelling finishes without
 * storing anything. show runs on every onResume and the dialog is dismissed on onPause, so it is
 * rebuilt each time the activity returns to the foreground.
 */
package com.veldenia.speech.camapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EulaActivity extends Activity
{
    String TAG = getClass().getSimpleName();

    /**
     * Non-null only while the dialog built by show is on screen.
     */
    AlertDialog mDialog;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mDialog = null;
    }

    @Override
    public void onResume () {
        Log.w(TAG,"Resuming");
        super.onResume();
        show();
    }

    @Override
    public void onPause () {
        Log.w(TAG,"Pausing");
        super.onPause();
        if ( null != mDialog ) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException.
     */
    private PackageInfo getPackageInfo()
    {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES );
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }

        return pi;
    }

    private String getEulaText()
    {
        StringBuilder buf = new StringBuilder();
        InputStream eulaInputStream = null;
        Resources res = getResources();

        try {
            AssetManager assetManager = res.getAssets();
            // The asset is read line by line and every line is rejoined with "\n". After an
            // IOException, the text read so far is returned, which may be empty.
            eulaInputStream = assetManager.open( "eula.txt" );

            // Read and save the eula assets input stream.
            InputStreamReader inputStreamReader = new InputStreamReader( eulaInputStream );
            BufferedReader in = new BufferedReader( inputStreamReader );
            String line;
            while ( ( line = in.readLine() ) != null ) {
                buf.append( line );
                buf.append( "\n" );
            }
            in.close();
            inputStreamReader.close();
            eulaInputStream.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        return buf.toString();
    }

    public void startMain () {
        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and removes this activity
        // from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }
    
    public void show()
    {
        PackageInfo versionInfo = getPackageInfo();

        // For example, a prefix P and versionCode 12 give the key P12.
        final String eulaKey = getResources().getString(R.string.eula_prefix) + versionInfo.versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        boolean hasBeenShown = prefs.getBoolean( eulaKey, false );
        if ( hasBeenShown ) {
            startMain();
        } else {
            String title = getResources().getString( R.string.app_name ) + " v" + versionInfo.versionName;
            mDialog = new AlertDialog.Builder(this)
                .setTitle( title )
                .setMessage( getEulaText() )
                .setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        EulaActivity.this.finish();
                    }
                })
                .setPositiveButton( R.string.agree, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean( eulaKey, true );
                        // commit writes synchronously, so the flag is stored before MainActivity
                        // starts.
                        editor.commit();
                        dialog.dismiss();
                        startMain();
                    }
                })
                .setNegativeButton( R.string.disagree, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        EulaActivity.this.finish();
                    }
                })
                .create();
            mDialog.show();
        }
    }
}
