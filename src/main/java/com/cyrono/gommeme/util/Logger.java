/*
 * Every method here has an empty body, so a logging call does nothing. Callers still build the
 * message string before making the call.
 */
package com.cyrono.gommeme.util;

public class Logger {

    public static void logVerbose(String tag, String msg) {
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logWarning(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }
}
