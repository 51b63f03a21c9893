/*
 * execute calls onPreExecute on the caller's thread, then runs doInBackground on the executor. It
 * then posts onPostExecute or onCancelled to the main looper. Status moves PENDING, RUNNING,
 * FINISHED, and each instance can run only once. Cancelling sets a flag that is checked before the
 * work starts and again by the posted finish step.
 */
package com.galrivia.emojidom.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's own version of {@link android.os.AsyncTask}: {@link #doInBackground} runs on a background thread
 * (one task at a time unless another executor is given), the other callbacks run on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    /**
     * A single daemon thread shared by every task, so tasks started with execute run one after
     * another in submission order, and the thread does not keep the process alive.
     */
    private static final ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile Status mStatus = Status.PENDING;
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private volatile Thread mWorkerThread;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * @param mayInterruptIfRunning whether the thread running {@link #doInBackground} should be interrupted
     * @return false if the task has already finished or been cancelled
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // compareAndSet makes only the first of racing cancel calls return true. A task whose
        // finish is posted but not yet run is still RUNNING, so cancelling it switches the
        // callback to onCancelled.
        if (mStatus == Status.FINISHED || !mCancelled.compareAndSet(false, true)) {
            return false;
        }
        // Copied into a local because the worker clears the field in its finally block, which
        // could happen between the null check and the interrupt.
        Thread workerThread = mWorkerThread;
        if (mayInterruptIfRunning && workerThread != null) {
            workerThread.interrupt();
        }
        return true;
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sSerialExecutor, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        if (mStatus != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + mStatus);
        }
        mStatus = Status.RUNNING;
        onPreExecute();

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                mWorkerThread = Thread.currentThread();
                try {
                    // A task cancelled before its turn never runs doInBackground, and onCancelled
                    // then receives null.
                    if (!isCancelled()) {
                        result = doInBackground(params);
                    }
                } catch (RuntimeException | Error e) {
                    // A failing task is marked cancelled, so the main thread gets
                    // onCancelled(null) while the exception still propagates on the worker thread.
                    mCancelled.set(true);
                    throw e;
                } finally {
                    mWorkerThread = null;
                    // Clears an interrupt left by cancel so it does not carry over to the next
                    // task run on the same pooled thread.
                    Thread.interrupted();
                    postFinish(mainHandler, result);
                }
            }
        });
        return this;
    }

    private void postFinish(Handler mainHandler, final Result result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
                // Set only after the callback, so getStatus still reports RUNNING inside
                // onPostExecute.
                mStatus = Status.FINISHED;
            }
        });
    }
}
