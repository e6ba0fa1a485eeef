/*
 * Stand-in for Twitter Kit, which is not served: only the members GalleryActivity calls.
 * authorize starts the Twitter app's sign-in for a result, with the consumer key of the
 * TwitterCore kit that Fabric keeps; onActivityResult turns the returned token, secret, user id
 * and user name into a TwitterSession for the callback, and a cancelled sign-in into a failure.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;

public class TwitterAuthClient {
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String ACTION_SIGN_IN = "com.twitter.android.action.SIGN_IN";
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        TwitterCore core = Fabric.getKit(TwitterCore.class);
        Intent signIn = new Intent(ACTION_SIGN_IN).setPackage(TWITTER_PACKAGE);
        if (core != null)
            signIn.putExtra(EXTRA_CONSUMER_KEY, core.getAuthConfig().consumerKey);
        activity.startActivityForResult(signIn, TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE || callback == null)
            return;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            callback.failure(new TwitterException("Sign-in was cancelled."));
            return;
        }
        TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN),
                data.getStringExtra(EXTRA_SECRET));
        callback.success(new Result<>(new TwitterSession(token,
                data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_USER_NAME))));
    }
}
