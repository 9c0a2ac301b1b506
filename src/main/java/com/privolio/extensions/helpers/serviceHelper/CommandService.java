/*
 * Each start intent goes onto a single-thread executor, which passes it to ServiceHelper.execute;
 * that method finds the command by its request id. stopSelf(startId) after each one stops the
 * service only once the latest start id has been handled, so a command queued in the meantime
 * keeps the service alive.
 */
package com.privolio.extensions.helpers.serviceHelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elravo.mirrorsofalbionandroid.MoAApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own service: runs ServiceHelper's commands one after another on a thread of its own,
 * and stops itself when the last one has ended.
 */
public class CommandService extends Service {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final ServiceHelper helper = ((MoAApplication) getApplication()).getServiceHelper();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                helper.execute(intent);
                stopSelf(startId);
            }
        });
        // START_NOT_STICKY: if the process dies, the intents are not delivered again, and the
        // command objects lived only in ServiceHelper's memory anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but accepts no new ones.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
