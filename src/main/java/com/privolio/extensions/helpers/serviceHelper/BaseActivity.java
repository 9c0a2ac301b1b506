/*
 * Each instance adds itself to ServiceHelper's activity list in onCreate and removes itself in
 * onDestroy. ServiceHelper's deliver calls onServiceCallback on each one in that list, and
 * subclasses override it, since the default does nothing.
 */
package com.privolio.extensions.helpers.serviceHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elravo.mirrorsofalbionandroid.MoAApplication;

/**
 * An activity that hears the results of ServiceHelper's commands from its onCreate to its
 * onDestroy, also while it is in the background.
 */
public class BaseActivity extends Activity {

    private static MoAApplication sApp;

    public static MoAApplication getApp() {
        return sApp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static is refreshed by every BaseActivity's onCreate, so getApp returns null until
        // the first one is created.
        sApp = (MoAApplication) getApplication();
        sApp.getServiceHelper().mActivities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mActivities is a plain list; the lifecycle calls and ServiceHelper's deliver all run on
        // the main thread, and that keeps it consistent.
        sApp.getServiceHelper().mActivities.remove(this);
    }

    /**
     * A command's result, on the main thread: resultCode is BaseCommand's RESULT_FINISHED,
     * RESULT_FAILED or RESULT_PROGRESS.
     */
    public void onServiceCallback(int requestCode, Intent request, int resultCode, Bundle payload) {
    }
}
