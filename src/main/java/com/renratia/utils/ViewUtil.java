/*
 * Puts an activity's window into sticky immersive full screen by setting system UI flags on its
 * decor view.
 */
package com.renratia.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class ViewUtil {
    private ViewUtil() {
    }

    /** Sticky immersive full screen, on API 19 and up. */
    public static void enableImmersive(Activity activity) {
        // The immersive-sticky flag exists only from API 19 (KITKAT), so on older devices the
        // method does nothing and the system bars stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
