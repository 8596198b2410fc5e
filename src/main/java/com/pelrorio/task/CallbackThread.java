/*
 * Runs a Callback on a new thread of its own: load, then onSuccess with its result or onError with
 * any Exception, and onFinish in every case, all on that thread.
 */
package com.pelrorio.task;

public final class CallbackThread<D> extends Thread implements Task<D> {
    protected Callback<D> callback;

    public CallbackThread(Callback<D> callback) {
        this.callback = callback;
    }

    @Override
    public final void execute() {
        start();
    }

    @Override
    public final void run() {
        try {
            D data = callback.load();
            callback.onSuccess(data);
        } catch(Exception e) {
            callback.onError(e);
        } finally {
            callback.onFinish();
        }
    }
}
