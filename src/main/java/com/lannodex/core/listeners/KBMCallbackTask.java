/*
 * A background call for KBMTask.execute whose result, or the exception it threw, reaches a
 * callback on the main thread: onSuccess, or onFailure (a KBMCallback's onError). The callback may
 * be null.
 */
package com.lannodex.core.listeners;

import com.lannodex.commons.task.KBMAsyncTask;

public abstract class KBMCallbackTask<R> extends KBMAsyncTask<Void, R> {

    private final KBMGenericCallback<R, Exception> callback;
    private Exception error;

    protected KBMCallbackTask(KBMGenericCallback<R, Exception> callback) {
        this.callback = callback;
    }

    protected KBMCallbackTask(KBMCallback callback) {
        this(callback == null ? null : new KBMGenericCallback<R, Exception>() {
            @Override
            public void onSuccess(R response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /** The call itself, on KBMTask's executor. */
    protected abstract R call() throws Exception;

    @Override
    protected final R doInBackground() {
        try {
            return call();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        if (callback == null) return;
        if (error != null) callback.onFailure(error);
        else callback.onSuccess(result);
    }
}
