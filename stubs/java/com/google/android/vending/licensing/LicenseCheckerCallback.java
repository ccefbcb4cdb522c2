/*
 * Stand-in for the Google Play licensing library's LicenseCheckerCallback: the answer of a
 * licence check. Only the members that this project calls.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);
}
