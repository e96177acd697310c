/*
 * Runs KBMAsyncTasks: onPreExecute on the main thread, doInBackground on EXECUTOR, then
 * onPostExecute on the main thread. An exception from doInBackground is logged and
 * onPostExecute gets null.
 */
package com.lannodex.commons.task;

import android.os.Handler;
import android.os.Looper;

import com.lannodex.commons.KBMLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class KBMTask {

    private static final String TAG = "KBMTask";
    /**
     * Core and maximum size are both 4, and the LinkedBlockingQueue is unbounded, so at most four
     * tasks run at once and any further tasks wait in the queue in arrival order.
     */
    private static final int THREADS = 4;
    /**
     * Numbers the threads kbm-task-1, kbm-task-2 and so on; it counts every thread ever made, so
     * threads made after an idle timeout get higher numbers.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "kbm-task-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    static {
        // With core timeout on, all four threads exit after 30 idle seconds, so an idle pool holds
        // no threads.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public static void execute(KBMAsyncTask<?, ?> task) {
        run(task);
    }

    /**
     * Generic in R so that doInBackground's result and onPostExecute's parameter are checked
     * against each other; execute itself takes a wildcard.
     */
    private static <R> void run(KBMAsyncTask<?, R> task) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable start = () -> {
            task.onPreExecute();
            EXECUTOR.execute(() -> {
                R result = null;
                try {
                    result = task.doInBackground();
                } catch (Exception e) {
                    // The task's class name is logged with the exception, and result stays null
                    // for onPostExecute.
                    KBMLog.e(TAG, task.getClass().getName(), String.valueOf(e));
                }
                R finalResult = result;
                mainHandler.post(() -> task.onPostExecute(finalResult));
            });
        };
        // On the main thread onPreExecute runs before execute returns; from another thread it is
        // posted. Either way doInBackground is queued only after onPreExecute has finished.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            mainHandler.post(start);
        }
    }
}
