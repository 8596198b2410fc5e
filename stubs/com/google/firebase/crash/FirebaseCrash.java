// Stands in for Firebase Crash Reporting: the messages go to the log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    public static void log(String message) {
        Log.w("FirebaseCrash", message);
    }
}
