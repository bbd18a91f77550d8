/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), which is
 * not served here. Only the members the app calls: getInstance() and recordException(Throwable).
 * A recorded exception is written to the Android log under the tag "FirebaseCrashlytics" instead
 * of being sent to a crash reporting service.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Logs the non-fatal exception with its stack trace; a null throwable is ignored. */
    public void recordException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.w(TAG, "Non-fatal exception recorded", throwable);
    }
}
