/*
 * A static, synchronized log that tests empty with take before acting and read afterwards, so each
 * test sees only the engine calls its own actions caused.
 */
package com.privolio.extensions;

import java.util.ArrayList;
import java.util.List;

/**
 * What the native engine was told: the tests' shadows of the native callbacks add a line each.
 */
public final class EngineCalls {

    private static final List<String> CALLS = new ArrayList<String>();

    public static synchronized void add(String call) {
        CALLS.add(call);
    }

    /** The calls so far, oldest first; clears them. */
    public static synchronized List<String> take() {
        // This is a copy, so calls added later never change a list a test already holds.
        List<String> calls = new ArrayList<String>(CALLS);
        CALLS.clear();
        return calls;
    }
}
