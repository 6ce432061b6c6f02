/*
 * Passes each message to a Handler.Callback held only through a weak reference, so a queued
 * message does not keep the callback alive. Once the callback has been garbage-collected, later
 * messages are dropped.
 */
package com.cyrono.gommeme.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler<T extends Handler.Callback> extends Handler {

    private final WeakReference<T> callbackRef;

    /**
     * The implicit no-argument Handler constructor binds to the Looper of the thread that creates
     * this handler.
     */
    public WeakCallbackHandler(T callback) {
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        Handler.Callback callback = callbackRef.get();
        // A null callback means it has been collected, and then the message is ignored.
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
