/*
 * Drives RenraTiaLaunchActivity through Robolectric to check the launch path. A refused licence
 * shows the download screen and starts the downloader service. A present expansion file plus
 * onLicensed starts the native activity once. Download progress and state callbacks update the bar
 * and the label, and completion starts the game. Each test gets a fresh controller, because JUnit
 * builds a new test instance per method.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.renratia.R;
import com.renratia.licensing.RenraTiaDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final ActivityController<RenraTiaLaunchActivity> controller =
            Robolectric.buildActivity(RenraTiaLaunchActivity.class, new Intent(Intent.ACTION_MAIN));

    /**
     * setup() creates, starts and resumes the activity; idling the main looper then runs anything
     * queued during setup before the checks begin.
     */
    private RenraTiaLaunchActivity launch() {
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void createFile(File file) throws Exception {
        // mkdirs() returns false when the folder already exists, so isDirectory() accepts that
        // case. createNewFile() must return true, which means the file did not exist before.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
    }

    @Test
    public void startIsRefusedByLicenceAndShowsDownloadScreen() {
        // No expansion file exists here and the licence check refuses, so the launcher must stay
        // on the download screen.
        RenraTiaLaunchActivity activity = launch();

        assertTrue(ShadowLog.getLogsForTag("LicensingActivity").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.startsWith("Licence refused")));
        // No activity is started, yet the downloader service was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(RenraTiaDownloaderService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        TextView label = activity.findViewById(R.id.downloadingTextView);
        assertEquals("fonts/vag_rounded_bold.ttf", shadowOf(label.getTypeface()).getFontDescription().getFamilyName());
        // The label shows the unlicensed failure text from resources.
        assertEquals(activity.getString(R.string.state_failed_unlicensed), label.getText().toString());

        // After pause and stop, one service connection has been unbound, so stopping the activity
        // releases a binding it held.
        controller.pause().stop();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void licensedLaunchWithObbFileStartsGameOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The path follows Android/obb/<package>/main.<version>.<package>.obb with version 1, the
        // naming of a main expansion file.
        createFile(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main.1.com.renratia.obb"));
        RenraTiaLaunchActivity activity = launch();
        // With the file present, the download screen is not shown.
        assertNull(activity.findViewById(R.id.downloadingTextView));

        // Calling onLicensed directly takes the allow path without a licence server.
        activity.onLicensed();
        assertEquals(RenraTiaNativeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A second onReady after the launch starts nothing more.
        activity.onReady();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void licensedLaunchNeedsAnExpansionFile() throws Exception {
        RenraTiaLaunchActivity activity = launch();
        // With no expansion file anywhere, an allowed licence starts nothing.
        activity.onLicensed();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A .obb file in the app's external files folder is also accepted as the expansion file.
        createFile(new File(activity.getExternalFilesDir(null), "custom.obb"));
        activity.onLicensed();
        assertEquals(RenraTiaNativeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadProgressAndStatesUpdateScreen() {
        RenraTiaLaunchActivity activity = launch();
        ProgressBar bar = activity.findViewById(R.id.downloadingProgress);
        DownloadProgressInfo progress = new DownloadProgressInfo();
        // 750 of 1000 shows as 75 on the bar.
        progress.mOverallProgress = 750;
        progress.mOverallTotal = 1000;
        activity.onDownloadProgress(progress);
        assertEquals(75, bar.getProgress());
        // A zero total must give 0 rather than a division error.
        progress.mOverallProgress = 0;
        progress.mOverallTotal = 0;
        activity.onDownloadProgress(progress);
        assertEquals(0, bar.getProgress());

        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertEquals(activity.getString(R.string.state_downloading),
                ((TextView) activity.findViewById(R.id.downloadingTextView)).getText().toString());
        // Completion fills the bar to 100 and starts the game.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(100, bar.getProgress());
        assertEquals(RenraTiaNativeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
