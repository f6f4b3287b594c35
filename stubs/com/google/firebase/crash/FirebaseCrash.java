package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the Firebase crash-reporting SDK, which cannot be had here. The code names its
 * calls by their obfuscated names a(...): a(message) adds a log line to the next report,
 * a(throwable) reports an error, a(tag, message) logs a tagged line. Here all of them only go to
 * the log.
 */
public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void a(String message) {
        Log.i("FirebaseCrash", message);
    }

    public static void a(Throwable error) {
        Log.e("FirebaseCrash", "report", error);
    }

    public static void a(String tag, String message) {
        Log.w("FirebaseCrash", tag + ": " + message);
    }
}
