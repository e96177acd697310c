/*
 * A unit of background work for KBMTask.execute: onPreExecute and onPostExecute run on the main
 * thread, doInBackground on KBMTask's executor. Progress is not reported; its type parameter only
 * keeps the subclasses' declarations.
 */
package com.lannodex.commons.task;

public abstract class KBMAsyncTask<Progress, Result> {

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground() throws Exception;

    /** Gets doInBackground's result, or null when it threw. */
    protected void onPostExecute(Result result) {
    }
}
