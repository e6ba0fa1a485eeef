/*
 * Stand-in for Twitter Kit, which is not served: only the members GalleryActivity calls.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
