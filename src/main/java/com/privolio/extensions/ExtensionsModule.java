/*
 * Subclasses implement every callback. ExtensionsManager calls them on the main thread after the
 * activity's own super call, in the order the modules were registered.
 */
package com.privolio.extensions;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * A part of the game that ExtensionsManager hands the main activity's lifecycle on to.
 */
public abstract class ExtensionsModule {

    /**
     * Starts false, and only setUnregister changes it.
     */
    private boolean mUnregister = false;

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Returns true when the module consumed the key.
     */
    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract void initialize();

    public abstract void shutdown();

    public abstract void onDestroy();

    /**
     * True when the module asked to leave the manager on its next onDestroy.
     */
    public boolean getUnregister() {
        return mUnregister;
    }

    public void setUnregister(boolean unregister) {
        mUnregister = unregister;
    }
}
