/*
 * Runs a licence check as the activity is created. An allow calls the subclass's onLicensed(), and
 * a refusal only logs an error with the reason code. The checker is held from onCreate until
 * onDestroy releases it. The log methods send each message to the error log or the debug log, by
 * level.
 */
package com.renratia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Checks the app's licence with Google Play when created, and calls onLicensed() only once the
 * licence server allows it.
 */
public abstract class LicensingActivity extends Activity {
    private static final String TAG = "LicensingActivity";

    public enum LogLevel { DEBUG, ERROR }

    private LicenseChecker mChecker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChecker = new LicenseChecker(this);
        mChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                onLicensed();
            }

            @Override
            public void dontAllow(int reason) {
                log(LogLevel.ERROR, TAG, "Licence refused, reason " + reason);
            }
        });
    }

    /** Called once the licence server allows this app. */
    protected abstract void onLicensed();

    @Override
    protected void onDestroy() {
        // mChecker is set only in onCreate, so this relies on onCreate having run; the checker is
        // released before the superclass tears down.
        mChecker.onDestroy();
        super.onDestroy();
    }

    public void log(LogLevel level, String tag, String msg) {
        log(level, tag, msg, null);
    }

    public void log(LogLevel level, String tag, String msg, Throwable tr) {
        // Every level other than ERROR goes to the debug log.
        if (level == LogLevel.ERROR) {
            Log.e(tag, msg, tr);
        } else {
            Log.d(tag, msg, tr);
        }
    }
}
