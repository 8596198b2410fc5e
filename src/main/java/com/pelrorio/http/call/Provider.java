/*
 * Factory for the Task that runs the work for one callback.
 */
package com.pelrorio.http.call;

import com.pelrorio.task.Callback;
import com.pelrorio.task.Task;

public interface Provider<D> {
    Task<D> create(Callback<D> callback);
}
