/*
 * Steps a task drives: load the data, report success or error, finish.
 */
package com.pelrorio.task;

import java.io.IOException;

public interface Callback<D> {
    void onSuccess(D data);
    void onError(Throwable error);
    void onFinish();
    D load() throws IOException;
}
