// Stands in for Play services' Task (com.google.android.gms.tasks), under the short names the
// code calls: a task that is already complete when it is handed out.
package com.google.android.gms.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class b_2<T> {
    private final boolean successful;

    public b_2(boolean successful) {
        this.successful = successful;
    }

    /** isSuccessful */
    public boolean a() {
        return successful;
    }

    /** addOnCompleteListener(activity, listener): the listener runs on the main thread. */
    public b_2<T> a(Activity activity, final a_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(b_2.this);
            }
        });
        return this;
    }
}
