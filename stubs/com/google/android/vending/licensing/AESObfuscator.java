// Stand-in for the Google Play licensing library's AESObfuscator: the policy stand-in keeps no
// server answer, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Ignores salt, package name and device id, from which the library derives its AES key.
     */
    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
