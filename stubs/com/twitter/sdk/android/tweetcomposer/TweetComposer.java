/*
 * Stand-in for Twitter Kit, which is not served: only the members GalleryActivity calls.
 * Builder.show hands the text and the image to the Twitter app with ACTION_SEND.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {
    public static class Builder {
        private final Context context;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public void show() {
            Intent tweet = new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android");
            tweet.setType(image != null ? "image/jpeg" : "text/plain");
            tweet.putExtra(Intent.EXTRA_TEXT, text);
            if (image != null)
                tweet.putExtra(Intent.EXTRA_STREAM, image);
            context.startActivity(tweet);
        }
    }
}
