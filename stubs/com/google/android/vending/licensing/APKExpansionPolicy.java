// Stand-in for the Google Play licensing library's APKExpansionPolicy: no licence server answers
// here, so it holds no expansion file data (no name, no URL, size -1).
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy {

    /**
     * Ignores both arguments, unlike the library, which loads saved answers through them.
     */
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public String getExpansionFileName(int index) {
        return null;
    }

    public String getExpansionURL(int index) {
        return null;
    }

    public long getExpansionFileSize(int index) {
        return -1;
    }
}
