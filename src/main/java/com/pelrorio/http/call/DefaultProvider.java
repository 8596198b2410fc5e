/*
 * Default Provider: each create call wraps the given callback in a new CallbackThread task.
 */
package com.pelrorio.http.call;

import com.pelrorio.task.Callback;
import com.pelrorio.task.CallbackThread;
import com.pelrorio.task.Task;

public class DefaultProvider<D> implements Provider<D> {

    @Override
    public final Task<D> create(Callback<D> cb) {
        return new CallbackThread<>(cb);
    }
}
