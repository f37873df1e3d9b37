/*
 * Runs doInBackground on a new thread after calling onPreExecute on whichever thread calls
 * execute. When the work returns, it posts onPostExecute with the result, or onCancelled if cancel
 * was called, to the activity's UI thread. publishProgress, called from the worker, forwards each
 * value to onProgressUpdate on the UI thread. Cancelling only raises a flag that doInBackground
 * has to poll through isCancelled.
 */
package com.pelrabex;

import android.app.Activity;

public abstract class ThreadTask<T,Tprogress,Tresult> {

    private Thread mThread;
    private T args;
    private  Tprogress prog;
    private Tresult postres;
    private Activity activity;
    /**
     * Volatile so that a flag set by cancel on one thread is seen by the worker polling
     * isCancelled and by the posted UI Runnable.
     */
    private volatile boolean stop = false;

    public ThreadTask (Activity activity) {

        this.activity = activity;
   }

    protected abstract void onPreExecute();

    protected abstract Tresult doInBackground (T args);

    protected abstract void onPostExecute (Tresult res);

    protected abstract void onCancelled();

    protected abstract void onProgressUpdate (Tprogress prog);


    private void startBackground(T args) {
        this.args = args;

        onPreExecute();

        mThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes into a field so the posted Runnable can read it. The stop check
                // happens only after doInBackground returns, so a cancelled task still runs to its
                // end before onCancelled fires.
                postres = doInBackground(ThreadTask.this.args);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stop)
                            onCancelled();
                        else
                            onPostExecute(postres);
                    }
                });

            }
        });
        mThread.start();

    }

    protected void execute(T args) {
        startBackground(args);
    }

    protected void publishProgress (final Tprogress prog) {

        this.prog = prog;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(prog);
            }
        });

    }

    protected boolean isCancelled() {
        return stop;
    }

    public boolean isFinished (){
        // A null thread means execute was never called, which counts as finished.
        if (mThread != null)
            return !mThread.isAlive();
        else
            return true;
    }

    /**
     * The thread is never interrupted, whatever mayInterruptIfRunning says. Cancelling only sets
     * stop, which doInBackground can poll through isCancelled. Returns false if the task never
     * started or has already finished.
     */
    protected boolean cancel(boolean mayInterruptIfRunning) {
        if ((mThread == null) || (!mThread.isAlive()))
            return false;
        else {
            stop = true;
            return true;
        }
    }


}
