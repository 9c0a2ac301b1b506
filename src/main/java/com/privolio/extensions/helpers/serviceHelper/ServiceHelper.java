/*
 * runCommand keeps the command object in mCommands under a new request id and sends CommandService
 * only that id and the class name. The service thread then calls execute, which finds the object
 * by id and runs it. Each result the command sends is posted to the main thread and delivered to a
 * snapshot of mActivities. A final result, or cancelCommand, removes the id from mCommands, after
 * which deliver drops any result for it.
 */
package com.privolio.extensions.helpers.serviceHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs commands in the app's CommandService and hands their results, on the main thread, to every
 * live BaseActivity.
 */
public class ServiceHelper {

    private static final String EXTRA_REQUEST_ID = "requestId";
    private static final String EXTRA_COMMAND = "command";

    private final Context mContext;
    /**
     * Bound to the main looper, so deliver always runs on the UI thread, whatever thread sent the
     * result.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The commands neither finished nor cancelled, by request id.
     */
    private final Map<Integer, BaseCommand> mCommands = new ConcurrentHashMap<Integer, BaseCommand>();
    /**
     * The activities created and not yet destroyed (BaseActivity adds and removes itself).
     */
    final List<BaseActivity> mActivities = new ArrayList<BaseActivity>();
    /**
     * Ids start at 1 and rise by one per call, so -1 is never handed out.
     */
    private int mLastRequestId;

    public ServiceHelper(Context context) {
        mContext = context;
    }

    /**
     * Starts the command in CommandService; returns its request id.
     */
    public int runCommand(BaseCommand command) {
        int requestId = ++mLastRequestId;
        Intent request = new Intent(mContext, CommandService.class);
        request.putExtra(EXTRA_REQUEST_ID, requestId);
        // Only the class name travels in the intent; check matches on it, and the object itself
        // stays in mCommands.
        request.putExtra(EXTRA_COMMAND, command.getClass().getName());
        // Stored before startService, so the entry is there when the service thread looks it up.
        mCommands.put(requestId, command);
        mContext.startService(request);
        return requestId;
    }

    public void cancelCommand(int requestId) {
        // Removing the entry first means a command not yet started is never run, because execute
        // finds nothing. A running command sees the cancel through isCancelled, and deliver drops
        // its later results.
        BaseCommand command = mCommands.remove(requestId);
        if (command != null) {
            command.cancel();
        }
    }

    /**
     * Whether the request carries a command of that class.
     */
    public boolean check(Intent request, Class<? extends BaseCommand> commandClass) {
        // The match is on the exact class name, so a request made with a subclass of commandClass
        // gives false.
        return commandClass.getName().equals(request.getStringExtra(EXTRA_COMMAND));
    }

    /**
     * Runs the request's command on the calling thread (CommandService's), nothing when it was
     * cancelled before; its results go to the main thread.
     */
    void execute(final Intent request) {
        // A missing extra gives -1, which no request uses, so nothing runs.
        final int requestId = request.getIntExtra(EXTRA_REQUEST_ID, -1);
        BaseCommand command = mCommands.get(requestId);
        if (command != null) {
            // A ResultReceiver with no handler calls onReceiveResult on the sending thread, the
            // service thread, which is why the result is posted to mHandler.
            command.execute(new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(final int resultCode, final Bundle payload) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(requestId, request, resultCode, payload);
                        }
                    });
                }
            });
        }
    }

    private void deliver(int requestId, Intent request, int resultCode, Bundle payload) {
        // A cancelled command's late results are dropped.
        if (!mCommands.containsKey(requestId)) {
            return;
        }
        // A progress report keeps the request open, while FINISHED or FAILED ends it, so a later
        // send for the same id is dropped.
        if (resultCode != BaseCommand.RESULT_PROGRESS) {
            mCommands.remove(requestId);
        }
        // A copy, so an activity created or destroyed inside a callback doesn't disturb the loop.
        for (BaseActivity activity : new ArrayList<BaseActivity>(mActivities)) {
            activity.onServiceCallback(requestId, request, resultCode, payload);
        }
    }
}
