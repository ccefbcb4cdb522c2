/*
 * Runs the app under Robolectric as the launcher would. It then prints two sections to standard
 * output: the log lines whose tags match a fixed pattern, and the view tree under the content view
 * of the activity it built. The launch intent comes from the package manager, so the activity
 * started is whichever one the manifest marks as the launcher.
 */
package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command (mvn -q test -Dtest=Start): launches the app's launcher activity as
 * the home screen does, then prints the log lines of the app and its stand-ins and the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is read from the launch intent, and setup() takes it through create,
        // start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the tasks already queued on the main looper, so their log lines are in the output.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Tags are matched as whole strings; RenraTia.* takes every tag that begins with
            // RenraTia.
            if (item.tag.matches("ExpansionActivity|LicensingActivity|LicenseChecker|DownloaderService|UnityPlayer|Tracker|RenraTia.*|ZioskResetReceiver")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("== Screen of " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /**
     * Prints one line per view, depth first in child order, indented two more spaces per level:
     * class name, then id name, text and font, or progress/max where they apply.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The font family is read from the Robolectric typeface shadow; for an asset font this
            // is the asset path, as LaunchTest expects.
            line += " \"" + text.getText() + "\" font=" + shadowOf(text.getTypeface()).getFontDescription().getFamilyName();
        }
        if (view instanceof ProgressBar) {
            line += " progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
