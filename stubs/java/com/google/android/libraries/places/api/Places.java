package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Stand-in: Places needs Google Play services and an API key, and the served Places no longer
 * holds AutocompleteSupportFragment; the map screen's address search has no results here.
 */
public final class Places {
    private static boolean initialized;

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** No client can reach the service; nothing the callers use. */
    public static Object createClient(Context context) {
        return new Object();
    }
}
