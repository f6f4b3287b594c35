package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the Firebase crash-reporting SDK, which cannot be had here: log(message) adds a
 * log line to the next report, report(throwable) reports an error, logcat(priority, tag, message)
 * logs a tagged line. Here all of them only go to the log.
 */
public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }

    public static void report(Throwable error) {
        Log.e("FirebaseCrash", "report", error);
    }

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, "FirebaseCrash", tag + ": " + message);
    }
}
