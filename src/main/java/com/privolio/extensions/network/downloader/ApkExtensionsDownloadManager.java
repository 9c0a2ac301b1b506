/*
 * Asks the licensing library, through an expansion-file policy, whether the app may fetch its
 * expansion file, and on an allow result hands the first file's name, URL and size to native code.
 * Values from a successful check are saved in preferences, so a later allow without file data
 * falls back to the last saved ones. State lives in static fields: the constructor must set
 * mContext before checkApkExpansionFiles runs, and allow fills mApkExpansionParams, which
 * getFileSize and downloadApkExtension read. The download runs as a command on the application's
 * service helper, and its id is kept so cancelDownloading can stop it.
 */
package com.privolio.extensions.network.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elravo.mirrorsofalbionandroid.MoAApplication;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.device.DeviceInfo;

public class ApkExtensionsDownloadManager {

    /**
     * Static, so each call to checkApkExpansionFiles replaces the policy, checker and callback for
     * the whole process.
     */
    private static APKExpansionPolicy            mPolicy;
    private static LicenseChecker                mChecker;
    private static MyLicenseCheckerCallback      mLicenseCheckerCallback;
    private static Context                       mContext;
    public static final byte[]                   SALT                   = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Stays -1 while no download is tracked; downloadApkExtension sets it and cancelDownloading
     * resets it.
     */
    private static int                           mDownloadRequestId     = -1;

    /**
     * Null until allow first runs.
     */
    private static Bundle                        mApkExpansionParams;

    // Licensing public key in base64 format
    public static final String                   BASE64_PUBLIC_KEY      = "YOUR_BASE64_PUBLIC_KEY";

    // Provide native methods for allow/not allow .apk expansion files download
    private static native void nativeOnApkExtensionsDLAllowed(String pFileName, String pUrl, long pFileSize);

    /**
     * Sent for both a denial and an application error, so native code cannot tell them apart.
     */
    private static native void nativeOnApkExtensionsDLNotAllowed();

    public ApkExtensionsDownloadManager(Context argContext) {
        // A null argument leaves the earlier context in place; a non-null one replaces it for
        // every caller, since the field is static.
        if (argContext != null) {
            mContext = argContext;
        }
    }

    public static void checkApkExpansionFiles() {

        mPolicy = new APKExpansionPolicy(mContext, new AESObfuscator(SALT, mContext.getPackageName(), DeviceInfo.getIMEIString()));
        mChecker = new LicenseChecker(mContext, mPolicy, BASE64_PUBLIC_KEY);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // The result arrives later on the callback, not as a return value.
        mChecker.checkAccess(mLicenseCheckerCallback, false);
    }

    private static class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            // The reason is not checked; any allow result is passed on.

            String expansionFileName = mPolicy.getExpansionFileName(0);

            // Index 0 picks the first expansion file in the policy's data.
            String expansionURL = mPolicy.getExpansionURL(0);

            long expansionFileSize = mPolicy.getExpansionFileSize(0);

            // A size of -1 or a null name or URL means the policy held no file data.
            if (expansionFileSize != -1 && expansionURL != null && expansionFileName != null) {
                // We successfully checked policy for data
                // Save file data
                SharedPreferences sharedPref = ExtensionsManager.sharedInstance().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("ApkExpansionFileName", expansionFileName);
                editor.putString("ApkExpansionUrl", expansionURL);
                editor.putLong("ApkExpansionFileSize", expansionFileSize);
                // commit writes the values synchronously before the native call below.
                editor.commit();
            } else {
                // Failed to check policy, load saved file data

                SharedPreferences sharedPref = ExtensionsManager.sharedInstance().getPreferences(Context.MODE_PRIVATE);
                // With nothing saved, the null and -1 defaults are passed on to native code
                // unchanged.
                expansionFileName = sharedPref.getString("ApkExpansionFileName", null);
                expansionURL = sharedPref.getString("ApkExpansionUrl", null);
                expansionFileSize = sharedPref.getLong("ApkExpansionFileSize", -1);
            }

            mApkExpansionParams = new Bundle();
            mApkExpansionParams.putString("filename", expansionFileName);
            mApkExpansionParams.putString("url", expansionURL);
            mApkExpansionParams.putLong("filesize", expansionFileSize);

            nativeOnApkExtensionsDLAllowed(expansionFileName, expansionURL, expansionFileSize);
        }

        @Override
        public void dontAllow(int reason) {
            nativeOnApkExtensionsDLNotAllowed();
        }

        @Override
        public void applicationError(int errorCode) {
            nativeOnApkExtensionsDLNotAllowed();
        }
    }

    public static long getFileSize() {
        // Valid only after allow has built the bundle.
        return mApkExpansionParams.getLong("filesize");
    }

    /**
     * Shares the class lock with downloadApkExtension, so the id cannot change while a cancel is
     * in progress.
     */
    public static synchronized void cancelDownloading() {
        if (mDownloadRequestId != -1) {
            getApp().getServiceHelper().cancelCommand(mDownloadRequestId);
            mDownloadRequestId = -1;
        }
    }

    public static void runDownloaderActivity() {

        final Activity activity = ExtensionsManager.sharedInstance();
        // With no shared activity, nothing is started.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Intent i = new Intent(ExtensionsManager.sharedInstance(), DownloaderActivity.class);
                    ExtensionsManager.sharedInstance().startActivity(i);
                }
            });

        }
    }

    public synchronized static void downloadApkExtension(String argDestinationFolder) {
        String apkExtUrl = mApkExpansionParams.getString("url");
        String apkExtFileName = mApkExpansionParams.getString("filename");
        long apkExtFileSize = mApkExpansionParams.getLong("filesize");

        DownloadFileCommand cmd = new DownloadFileCommand(apkExtUrl, argDestinationFolder, apkExtFileName, apkExtFileSize);

        // Each call overwrites the stored id, so only the latest download can be cancelled.
        mDownloadRequestId = getApp().getServiceHelper().runCommand(cmd);
    }

    protected static MoAApplication getApp() {

        // The cast requires the shared activity's application to be an MoAApplication.
        return ((MoAApplication) ExtensionsManager.sharedInstance().getApplication());
    }
}
