/*
 * Adapts a Callback to an AsyncTask: call runs load on the pool thread, while onResult, onError
 * and onFinish forward to the Callback's onSuccess, onError and onFinish, which AsyncTask runs on
 * its handler's thread, by default the main Looper's.
 */
package com.pelrorio.thread.decode.factory;

import com.pelrorio.http.call.Provider;
import com.pelrorio.task.Callback;
import com.pelrorio.task.Task;
import com.pelrorio.thread.task.AsyncTask;

import java.io.IOException;

public class DefaultCallFactory<D> implements Provider<D> {
    @Override
    public final Task<D> create(final Callback<D> callback) {
        return new AsyncTask<D>() {
            @Override
            public final void onError(Exception e) {
                callback.onError(e);
            }

            @Override
            public final void onResult(D result) {
                callback.onSuccess(result);
            }

            @Override
            public final void onFinish() {
                callback.onFinish();
            }

            @Override
            public final D call() throws IOException {
                return callback.load();
            }
        };
    }
}
