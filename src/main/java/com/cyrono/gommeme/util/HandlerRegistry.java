/*
 * Keeps one shared list of Handlers and sends a copy of each dispatched Message to every handler
 * in it. Handlers join with addHandler and leave with removeHandler, and a handler that is added
 * twice is stored once.
 */
package com.cyrono.gommeme.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class HandlerRegistry {

    private static HandlerRegistry instance;

    public static HandlerRegistry getInstance() {
        if (instance == null) {
            instance = new HandlerRegistry();
        }
        return instance;
    }

    private ArrayList<Handler> handlers = new ArrayList<>();

    /**
     * This constructor is package-private, so classes outside the package have to go through
     * getInstance.
     */
    HandlerRegistry() {
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public void dispatchMessage(Message msg) {
        for (int i = 0; i < handlers.size(); i++) {
            // Each handler gets its own copy from Message.obtain(msg), because a Message that is
            // already queued cannot be sent again.
            handlers.get(i).sendMessage(Message.obtain(msg));
        }
    }
}
