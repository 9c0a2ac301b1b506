/*
 * Turns DownloaderActivity's native download-finished callback into an EngineCalls line, so tests
 * can wait for it without the engine.
 */
package com.privolio.extensions.network.downloader;

import com.privolio.extensions.EngineCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DownloaderActivity.class)
public class ShadowDownloaderActivity extends ShadowActivity {

    @Implementation
    protected static void nativeOnApkExpansionFileDownloaded() {
        EngineCalls.add("nativeOnApkExpansionFileDownloaded()");
    }
}
