/*
 * The executor is static and single-threaded, so a task whose doInBackground blocks holds back
 * every task started after it in the process. status moves from PENDING to RUNNING in execute, and
 * to FINISHED only after onPostExecute returns.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Work done off the main thread: onPreExecute runs on the caller's thread, doInBackground on the
 * one background thread that every task shares, in the order the tasks were started, and
 * onPostExecute with its result on the main thread.
 */
public abstract class BackgroundTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    private static final Executor SERIAL = Executors.newSingleThreadExecutor();

    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected void onCancelled() {
    }

    public final void execute() {
        status = Status.RUNNING;
        onPreExecute();
        // The handler is bound to the main looper whatever thread calls execute, so results always
        // come back on the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        SERIAL.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, nothing is posted, onPostExecute never runs and status
                // stays RUNNING.
                final Object result = doInBackground();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        status = Status.FINISHED;
                    }
                });
            }
        });
    }
}
