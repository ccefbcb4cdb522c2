/*
 * Writes a tagged message to the Android debug log.
 */
package com.renratia;

import android.util.Log;

public final class Logging {
    private Logging() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
