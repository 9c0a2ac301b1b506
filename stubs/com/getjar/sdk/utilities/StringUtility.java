// Stand-in for the rewards SDK (com.getjar.sdk), which no registry serves.
package com.getjar.sdk.utilities;

public class StringUtility {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
