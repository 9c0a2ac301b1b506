/*
 * Turns ApkExtensionsDownloadManager's two native licence-result callbacks into EngineCalls lines
 * written like the calls, with their arguments, so tests compare strings instead of reaching the
 * engine.
 */
package com.privolio.extensions.network.downloader;

import com.privolio.extensions.EngineCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ApkExtensionsDownloadManager.class)
public class ShadowApkExtensionsDownloadManager {

    @Implementation
    protected static void nativeOnApkExtensionsDLAllowed(String pFileName, String pUrl, long pFileSize) {
        EngineCalls.add("nativeOnApkExtensionsDLAllowed(" + pFileName + ", " + pUrl + ", " + pFileSize + ")");
    }

    @Implementation
    protected static void nativeOnApkExtensionsDLNotAllowed() {
        EngineCalls.add("nativeOnApkExtensionsDLNotAllowed()");
    }
}
