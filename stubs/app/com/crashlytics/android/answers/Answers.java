/*
 * Stand-in for Crashlytics Answers, the analytics events SDK, which no registry here serves: only the
 * members the app calls. Each event is written to the Android log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.getName());
    }
}
