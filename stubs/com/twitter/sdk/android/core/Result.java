/*
 * Stand-in for Twitter Kit, which is not served: only the members GalleryActivity calls.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
