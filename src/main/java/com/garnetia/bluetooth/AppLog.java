/*
 * Sends log messages to an optional listener. Errors also go to Android's Log.e and, when
 * crashlyticsEnabled is true, to Crashlytics, while info messages reach only the listener and are
 * dropped when none is set.
 */
package com.garnetia.bluetooth;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class AppLog {
   private static LogListener listener;
    public static Boolean crashlyticsEnabled=false;
    public static void logAtLevel(int level, String tag, String msg, Throwable throwable) {
        if (listener != null) {
            listener.onLog(level, tag, msg, throwable);
        }
    }
    public static void info(String tag, String msg, Throwable throwable) {
        logAtLevel(Log.INFO, tag, msg, throwable);
    }
    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }
    public static void error(String tag, String msg, Throwable throwable) {
        logAtLevel(Log.ERROR, tag, msg, throwable);
        Log.e(tag, msg, throwable);
        // Crashlytics gets only the level, tag and message; the throwable goes to the listener and
        // to Log.e only.
        if (crashlyticsEnabled) {
            Crashlytics.log(Log.ERROR, tag, msg);
        }
    }
    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }
}
