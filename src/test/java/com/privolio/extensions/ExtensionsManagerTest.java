/*
 * Drives an ExtensionsManager activity through its lifecycle with Robolectric and checks that
 * registered modules get each lifecycle and key callback. It also checks that, on destroy, a
 * module flagged for release removes itself while an unflagged one stays registered. The activity
 * is the shared instance, so registerModule and resumeMainActivity act on the same object the
 * controller drives.
 */
package com.privolio.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.elravo.mirrorsofalbionandroid.MoAApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsManagerTest {

    /**
     * Records each callback it gets by name. onKeyDown claims only the back key, and onDestroy
     * unregisters its own name only after setUnregister(true).
     */
    static class Module extends ExtensionsModule {
        final List<String> calls = new ArrayList<String>();
        final String name;
        Module(String name) { this.name = name; }
        public void onStart() { calls.add("start"); }
        public void onStop() { calls.add("stop"); }
        public void onPause() { calls.add("pause"); }
        public void onResume() { calls.add("resume"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result" + requestCode); }
        public boolean onKeyDown(int keyCode, KeyEvent event) { calls.add("key" + keyCode); return keyCode == KeyEvent.KEYCODE_BACK; }
        public void initialize() { }
        public void shutdown() { }
        public void onDestroy() {
            calls.add("destroy");
            if (getUnregister()) ExtensionsManager.sharedInstance().unregisterModule(name);
        }
    }

    @Test
    public void modulesFollowTheActivityAndReleasedOnesLeaveOnDestroy() {
        ActivityController<ExtensionsManager> controller = Robolectric.buildActivity(ExtensionsManager.class).create();
        ExtensionsManager em = controller.get();
        assertSame(em, ExtensionsManager.sharedInstance());
        assertTrue(em.getApplication() instanceof MoAApplication);

        Module released = new Module("released");
        Module kept = new Module("kept");
        em.registerModule(released.name, released);
        em.registerModule(kept.name, kept);
        released.setUnregister(true);

        controller.start().resume().pause();
        // Called after pause, this gives every registered module a second resume.
        em.resumeMainActivity();
        assertTrue(em.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // key4 is KEYCODE_BACK. The test expects it to reach released, which returns true for it,
        // and not to reach kept.
        assertEquals("[start, resume, pause, resume, key4]", released.calls.toString());
        assertEquals("[start, resume, pause, resume]", kept.calls.toString());

        controller.stop().destroy();
        assertTrue(released.calls.contains("destroy"));
        assertTrue(kept.calls.contains("destroy"));

        // After destroy, released has left the manager, so this resume reaches only kept.
        em.resumeMainActivity();
        assertEquals("[start, resume, pause, resume, key4, stop, destroy]", released.calls.toString());
        assertEquals("resume", kept.calls.get(kept.calls.size() - 1));
    }
}
