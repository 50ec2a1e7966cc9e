/*
 * Stand-in for the Crashlytics crash reporting SDK, which no registry here serves: only the member the
 * app calls. It writes each message to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
