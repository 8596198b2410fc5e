/*
 * Runs a Callable on a shared pool of 25 threads and delivers its hooks on a Handler's thread, the
 * main Looper unless handler is set first. execute records the caller's stack and submits a Worker
 * wrapped in a FutureTask. The Worker posts each hook and blocks until it has run, giving the
 * order onStart, call on the pool thread, onResult or onError, then onFinish.
 */
package com.pelrorio.thread.task;

import android.os.Handler;
import android.os.Looper;

import com.pelrorio.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public abstract class AsyncTask<ResultT> implements Task<ResultT>, Callable<ResultT> {
    /**
     * The default executor for every instance: at most 25 tasks run at once and later ones wait in
     * the pool's queue.
     */
    protected final static Executor threadPool = Executors.newFixedThreadPool(25);

    protected FutureTask<Void> future;
    protected Executor executor = threadPool;
    protected Handler handler;

    protected StackTraceElement[] stackTrace;

    @Override
    public final void execute() {
        stackTrace = Thread.currentThread().getStackTrace();

        future = new FutureTask<Void>(new Worker<ResultT>(this));
        executor.execute(future);
    }

    protected static void onStart() {}

    public void onError(Exception e) {}

    public void onResult(ResultT result) {}

    public void onFinish() {}

    public static final class Worker<ResultT> implements Callable {
        protected AsyncTask<ResultT> task;
        protected Handler handler;

        public Worker(AsyncTask<ResultT> task) {
            this.task = task;
            // Read once, during execute, so setting handler after execute has no effect on that
            // run.
            this.handler = task.handler != null ? task.handler : new Handler(Looper.getMainLooper());
        }

        /**
         * Must not be called on the handler's own thread, because that thread would wait on the
         * latch before the posted hook could run.
         */
        private void postAndWait(final Callable callable) {
            final CountDownLatch latch = new CountDownLatch(1);
            final Exception[] errors = new Exception[1];

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callable.call();
                    } catch(Exception e) {
                        errors[0] = e;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            try {
                latch.await();
            } catch(InterruptedException e) {
                throw sneakyThrow(e);
            }

            if(errors[0] != null)
                throw sneakyThrow(errors[0]);
        }

        private void finishTask() {
            postAndWait(new Callable() {
                @Override
                public Void call() {
                    task.onFinish();
                    return null;
                }
            });
        }

        /**
         * An exception from onStart or onResult, rethrown by postAndWait, lands in the same catch
         * as one from call, so onError can follow a failed onResult.
         */
        private Void runTask() throws Exception {
            try {
                postAndWait(new Callable() {
                    @Override
                    public Void call() {
                        AsyncTask.onStart();
                        return null;
                    }
                });

                final ResultT result = task.call();

                postAndWait(new Callable() {
                    @Override
                    public Void call() {
                        task.onResult(result);
                        return null;
                    }
                });
            } catch(final Exception e) {
                // Failures while extending the trace or posting onError are swallowed, so the
                // original exception is still the one rethrown.
                try {
                    // The worker's frames come first, then the caller's: a 3-frame trace plus a
                    // 10-frame stack at execute becomes 13 frames.
                    if(task.stackTrace != null) {
                        List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>(Arrays.asList(e.getStackTrace()));
                        stackTrace.addAll(Arrays.asList(task.stackTrace));
                        e.setStackTrace(stackTrace.toArray(new StackTraceElement[stackTrace.size()]));
                    }

                    postAndWait(new Callable() {
                        @Override
                        public Void call() {
                            if(e instanceof InterruptedException) {
                                task.onError((InterruptedException) e);
                            } else {
                                task.onError(e);
                            }

                            return null;
                        }
                    });
                } catch(Exception inner) { }

                // Thrown into the FutureTask, which records it as the outcome rather than letting
                // it reach the pool thread.
                throw e;
            } finally {
                finishTask();
            }

            return null;
        }

        @Override
        public final Object call() throws Exception {
            return runTask();
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
