/*
 * Stand-in for Twitter Kit, which is not served: only the members GalleryActivity calls.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
