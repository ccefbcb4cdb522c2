/*
 * Stand-in for the Google Play licensing library's LicenseChecker. The licence server (Google
 * Play) can't be reached from here, so this stand-in always refuses: every check answers
 * dontAllow(NOT_LICENSED). Nothing in it can be set to allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";
    public static final int NOT_LICENSED = 0x0231;

    private final Context mContext;

    public LicenseChecker(Context context) {
        mContext = context;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        Log.i(TAG, "Licence server refuses " + mContext.getPackageName());
        // The answer comes synchronously, inside checkAccess; the library answers later,
        // asynchronously.
        callback.dontAllow(NOT_LICENSED);
    }

    /** Nothing to unbind: the stand-in holds no connection to a licence service. */
    public void onDestroy() {
    }
}
