/*
 * Looks up the integer resource screen_orientation by name and applies its value as the activity's
 * requested orientation.
 */
package com.renratia.utils;

import android.app.Activity;

public final class ScreenOrientationManager {
    private ScreenOrientationManager() {
    }

    /** Requests the orientation that the integer resource "screen_orientation" names. */
    public static void setScreenOrientation(Activity activity) {
        // The id is found by name at runtime, so getInteger fails if no such integer resource
        // exists.
        int id = ResourceUtil.getResourceIdentifier(activity, "screen_orientation", ResourceUtil.DefType.integer);
        activity.setRequestedOrientation(activity.getResources().getInteger(id));
    }
}
