// Stand-in for the Google Play licensing library's LicenseChecker. There is no licence server
// here, so it always refuses: checkAccess answers dontAllow later, on the main thread, as a
// server's answer would come. No key, setting or call makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /**
     * Ignores its arguments, unlike the library, which throws on a key it cannot decode.
     */
    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback, boolean flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The reason is not read by the caller.
                callback.dontAllow(0);
            }
        });
    }
}
