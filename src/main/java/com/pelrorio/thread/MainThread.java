/*
 * Runs a Runnable at once when called on the thread held in mainThread, and otherwise posts it to
 * a Handler on the main Looper, created on first use.
 */
package com.pelrorio.thread;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static Thread mainThread;
    private static Handler handler;

    public static void post(Runnable runnable) {
        if(Thread.currentThread() == mainThread) {
            runnable.run();
        } else {
            if(handler == null)
                handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }
}
