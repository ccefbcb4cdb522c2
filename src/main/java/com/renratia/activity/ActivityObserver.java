package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Hears the results that an ObservableActivity receives.
 */
public interface ActivityObserver {
    /**
     * Gets the activity that received the result, followed by that result's request code, result
     * code and data.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
