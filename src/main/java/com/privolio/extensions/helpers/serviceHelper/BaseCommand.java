/*
 * A subclass's execute runs to its end on CommandService's thread and sends every result through
 * the receiver. ServiceHelper turns each send into one onServiceCallback per live BaseActivity.
 */
package com.privolio.extensions.helpers.serviceHelper;

import android.os.ResultReceiver;

/**
 * A command that CommandService runs off the main thread. It sends its results to the receiver:
 * RESULT_PROGRESS while it works (EXTRA_PROGRESS), then RESULT_FINISHED or RESULT_FAILED.
 */
public abstract class BaseCommand {

    public static final String EXTRA_PROGRESS = "progress";

    /**
     * Only FINISHED and FAILED end the request in ServiceHelper; PROGRESS may be sent any number
     * of times before them.
     */
    public static final int RESULT_FINISHED = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_PROGRESS = 2;

    /**
     * volatile because cancel is called from the main thread while execute reads the flag on the
     * service thread; without it, the worker might never see the change.
     */
    private volatile boolean mCancelled;

    public abstract void execute(ResultReceiver receiver);

    /**
     * Asks a running command to stop; it checks isCancelled() as it works.
     */
    public void cancel() {
        mCancelled = true;
    }

    protected boolean isCancelled() {
        return mCancelled;
    }
}
