/*
 * Android creates this once per process and runs onCreate before any activity, so the static
 * getter returns the same application-wide context from then on.
 */
package com.cyrono.gommeme;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own, such as static fields.
 */
public class GomMemeApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Null until onCreate has run, which happens before any screen is created.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
