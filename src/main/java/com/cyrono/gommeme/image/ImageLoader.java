/*
 * Wraps Glide.with, so callers pass any context and chain load calls on the returned
 * RequestManager.
 */
package com.cyrono.gommeme.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point for image loading, which Glide does.
 */
public class ImageLoader {

    /**
     * Glide's request manager, tied to the lifecycle of the given context when it is an activity.
     */
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
