/*
 * Application subclass that builds the single ServiceHelper as the process starts, before any
 * activity or service, so BaseActivity and CommandService can reach it through getApplication().
 */
package com.elravo.mirrorsofalbionandroid;

import android.app.Application;

import com.privolio.extensions.helpers.serviceHelper.ServiceHelper;

public class MoAApplication extends Application {

    private ServiceHelper mServiceHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getServiceHelper returns null before onCreate.
        mServiceHelper = new ServiceHelper(this);
    }

    /**
     * The app's one ServiceHelper, which runs commands in the app's own service.
     */
    public ServiceHelper getServiceHelper() {
        return mServiceHelper;
    }
}
