/*
 * Each line names the callback and its arguments in order, so rewards-receiver results and page
 * closes become comparable strings and never reach the engine.
 */
package com.privolio.extensions.network.sdk;

import com.privolio.extensions.EngineCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records GetJarExManager's native callbacks in EngineCalls.
 */
@Implements(GetJarExManager.class)
public class ShadowGetJarExManager {

    @Implementation
    protected static void nativeOnPurchaseSucceeded(String prodId, String transId) {
        EngineCalls.add("nativeOnPurchaseSucceeded(" + prodId + ", " + transId + ")");
    }

    @Implementation
    protected static void nativeOnUIClosed() {
        EngineCalls.add("nativeOnUIClosed()");
    }

    @Implementation
    protected static void nativeOnDeviceUnsupported() {
        EngineCalls.add("nativeOnDeviceUnsupported()");
    }

    @Implementation
    protected static void nativeOnBlacklisted() {
        EngineCalls.add("nativeOnBlacklisted()");
    }
}
