/*
 * Keeps the live instance in a static field for code that has no Context of its own, and keeps the
 * modules by name in registration order. Each lifecycle callback walks a snapshot of the modules
 * taken under the lock, so a module may unregister itself or another during a callback without a
 * ConcurrentModificationException. A module removed in the middle of a loop still gets that one
 * call. queueEvent runs events one at a time on a background thread, never on the UI thread.
 */
package com.privolio.extensions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.privolio.extensions.network.downloader.ApkExtensionsDownloadManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game's main activity: it hands its lifecycle on to the registered modules and queues
 * the calls that go to the native engine.
 */
public class ExtensionsManager extends Activity {

    /**
     * Null before the first onCreate and again after that instance's onDestroy.
     */
    private static ExtensionsManager sInstance = null;

    /**
     * LinkedHashMap keeps the order of registration, and registering an existing name again
     * replaces the module but keeps its original place.
     */
    private final Map<String, ExtensionsModule> mModules = new LinkedHashMap<String, ExtensionsModule>();

    /**
     * The thread that talks to the engine; events run on it one by one, in order.
     */
    private final ExecutorService mEventQueue = Executors.newSingleThreadExecutor();

    public static ExtensionsManager sharedInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that sharedInstance already returns this activity for the rest of
        // onCreate.
        sInstance = this;
        new ApkExtensionsDownloadManager(this);
    }

    public synchronized void registerModule(String name, ExtensionsModule module) {
        mModules.put(name, module);
    }

    public synchronized void unregisterModule(String name) {
        mModules.remove(name);
    }

    /**
     * A copy, so that a module may leave the manager while it is being called.
     */
    private synchronized List<ExtensionsModule> modules() {
        return new ArrayList<ExtensionsModule>(mModules.values());
    }

    public void queueEvent(Runnable event) {
        // The event runs on the executor's thread, so any work with views must be posted back to
        // the main thread.
        mEventQueue.execute(event);
    }

    /**
     * The downloader dialog pauses this activity behind it; this resumes the modules again.
     */
    public void resumeMainActivity() {
        for (ExtensionsModule module : modules()) {
            module.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ExtensionsModule module : modules()) {
            module.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ExtensionsModule module : modules()) {
            module.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ExtensionsModule module : modules()) {
            module.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Goes through resumeMainActivity, so the lifecycle and the downloader dialog resume the
        // modules the same way.
        resumeMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ExtensionsModule module : modules()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (ExtensionsModule module : modules()) {
            // The first module that returns true takes the key; later modules don't see it, and
            // only when none takes it does Activity's default handling run.
            if (module.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ExtensionsModule module : modules()) {
            module.onDestroy();
        }
        // Cleared only when it still points at this instance, so a newer instance created before
        // the old one's onDestroy keeps its place.
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
