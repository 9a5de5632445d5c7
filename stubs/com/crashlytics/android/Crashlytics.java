// Stand-in for the Crashlytics crash-reporting kit. The service is not served to this machine, so
// everything it is given goes to android.util.Log instead.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag != null ? tag : TAG, msg != null ? msg : "null");
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + ": " + value);
    }
}
