/*
 * Gates a licensed activity on the presence of the APK expansion file. In onCreate, if the
 * uses_apk_expansion bool resource is true and no expansion file is found, it shows a downloader
 * layout, starts the expansion download service with a notification intent that reopens this
 * activity, and creates a client stub. The stub is connected in onResume and disconnected in
 * onStop. Through it the service reports state and progress, which drive the label and the
 * progress bar. Subclasses get onReady from onLicensed when the file is already present or not
 * used, or when the download reports completion.
 */
package com.renratia.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.renratia.licensing.RenraTiaDownloaderService;
import com.renratia.utils.ResourceUtil;
import com.renratia.view.TBProgressBar;

import java.io.File;
import java.io.IOException;

/**
 * Extend this instead of LicensingActivity to check for the expansion file of
 * an APK and download it if it is missing.
 * 
 */
public abstract class ExpansionActivity extends LicensingActivity implements IDownloaderClient {
	
    private static final String TAG = "ExpansionActivity";
    /**
     * Joined between the external storage root and the package name, giving
     * <root>/Android/obb/<package>, the folder searched for the main expansion file.
     */
    private static final String EXP_PATH = "/Android/obb/";
	
    /**
     * These stay null unless onCreate inflated the downloader layout, so the download callbacks
     * check them before touching the UI.
     */
    private TextView downloadingTextView;
    private TBProgressBar downloadingProgress;
    
	// Download library specific boilerplate
	private IStub mDownloaderClientStub;
	/**
	 * Proxy to the download service, created in onServiceConnected once the service connects
	 * through the client stub.
	 */
	private IDownloaderService mRemoteService;

	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        log(LogLevel.DEBUG, TAG, "ExpansionActvitiy.onCreate()");
        super.onCreate(savedInstanceState);


        // Read by name at run time, so the app's own bool resource decides whether any expansion
        // check or download happens.
        boolean usesExpansions = ResourceUtil.getResourceBoolean(this, "uses_apk_expansion");
                
        try {
            if (usesExpansions && !expansionFileExists()) {
                // The layout and both view ids are resolved by name from the app's resources.
                setContentView(ResourceUtil.getResourceIdentifier(this, "downloader", ResourceUtil.DefType.layout));
                downloadingTextView = findViewById(ResourceUtil.getResourceIdentifier(this, "downloadingTextView", ResourceUtil.DefType.id));
                downloadingProgress = findViewById(ResourceUtil.getResourceIdentifier(this, "downloadingProgress", ResourceUtil.DefType.id));
                
                try {
                    // A missing or unreadable font asset throws a RuntimeException, which is only
                    // logged, and the label keeps its default typeface.
                    final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/vag_rounded_bold.ttf");
                    downloadingTextView.setTypeface(font);  
                    // Adds the linear and subpixel text flags to the paint's existing flags
                    // instead of replacing them.
                    downloadingTextView.getPaint().setFlags(downloadingTextView.getPaint().getFlags()
                            | Paint.LINEAR_TEXT_FLAG
                            | Paint.SUBPIXEL_TEXT_FLAG);
                    downloadingTextView.getPaint().setAntiAlias(true);
                }
                catch(RuntimeException e) {
                    log(LogLevel.ERROR, TAG, "Failed to load custom font", e);
                }
                
                // Attempt to download the APK using the APK expansion library. 
                 
                try {
                    Intent launchIntent = getIntent();
                    // Targets getClass(), the concrete subclass, and copies the launch intent's
                    // action and categories, so the download notification reopens the same entry
                    // point. NEW_TASK lets it start from outside an activity, and CLEAR_TOP drops
                    // anything stacked above an existing instance.
                    Intent notifierIntent = new Intent(this, getClass());
                    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notifierIntent.setAction(launchIntent.getAction());

                    // getCategories() returns null when the launch intent has none, and in that
                    // case no categories are copied.
                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            notifierIntent.addCategory(category);
                        }
                    }
                    // FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code
                    // 0. The library returns NO_DOWNLOAD_REQUIRED when nothing needs fetching, and
                    // only otherwise is a stub created. With no stub, onResume and onStop skip
                    // connect and disconnect.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Start the download service (if required)
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                            pendingIntent, RenraTiaDownloaderService.class);
                    // If download has started, initialize this activity to show
                    // download progress
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // Instantiate a member instance of
                        // IDownloaderClient
                        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                                RenraTiaDownloaderService.class);
                    }
                      
                } catch (PackageManager.NameNotFoundException e) {
                    // Only printed. The downloader layout stays on screen with no stub, so no
                    // progress arrives.
                    e.printStackTrace();
                }
            }
        }
        catch(IOException e) {
            // Thrown by expansionFileExists. It is printed, and the activity is left without the
            // downloader layout.
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onLicensed() {     
        // Repeats the check from onCreate. If the file is still missing, onReady is left to the
        // STATE_COMPLETED branch of onDownloadStateChanged.
        if (ResourceUtil.getResourceBoolean(this, "uses_apk_expansion")) {
            try {
                if (expansionFileExists()) {                
                    onReady();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            onReady();
        }
    }
    
    /**
     * Subclass entry point for starting the real content after licensing passes, once the
     * expansion file is either unused, already present, or finished downloading.
     */
    protected abstract void onReady();
    
    @Override
    protected void onResume() {
        // The stub exists only when onCreate started a download.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        log(LogLevel.DEBUG, TAG, "onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the service this client's messenger so that state and progress updates are sent
        // back here. This runs only after the stub's connect in onResume, so the stub is set.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        if (downloadingTextView != null) {
            // Maps the library state code to its localized description string.
            downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(this, newState));
        }
        
        // Every state except STATE_COMPLETED is only logged. Failure and paused states leave the
        // screen showing the state text.
        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
            // STATE_IDLE means the service is listening, so it's
            // safe to start making calls via mRemoteService.
            log(LogLevel.DEBUG, TAG, "STATE_IDLE");
            break;
        case IDownloaderClient.STATE_FETCHING_URL:
            // The DownloaderService is fetching the URL. Put
            // you app into 'waiting' mode.
            log(LogLevel.DEBUG, TAG, "STATE_FETCHING_URL");
            break;
        case IDownloaderClient.STATE_CONNECTING:
            log(LogLevel.DEBUG, TAG, "STATE_CONNECTING");
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
            log(LogLevel.DEBUG, TAG, "STATE_DOWNLOADING");
            break;
            
        case IDownloaderClient.STATE_FAILED_UNLICENSED: {
            log(LogLevel.DEBUG, TAG, "STATE_FAILED_UNLICENSED");

            break;
        }
        case IDownloaderClient.STATE_FAILED_FETCHING_URL: {
            log(LogLevel.DEBUG, TAG, "STATE_FAILED_FETCHING_URL");

            break;
        }

        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_NEED_CELLULAR_PERMISSION");
            break;
        
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
            break;

        case IDownloaderClient.STATE_PAUSED_ROAMING: {
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_ROAMING");
            break;
        }
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: {
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_SDCARD_UNAVAILABLE");
            break;
        }
        case IDownloaderClient.STATE_FAILED: {
            log(LogLevel.DEBUG, TAG, "STATE_FAILED");
            break;
        }
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST: {
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_BY_REQUEST");
            break;
        }
        case IDownloaderClient.STATE_FAILED_CANCELED: {
            log(LogLevel.DEBUG, TAG, "STATE_FAILED_CANCELED");
            break;
        }
        case IDownloaderClient.STATE_COMPLETED: {
            log(LogLevel.DEBUG, TAG, "STATE_COMPLETED");
            
            if (downloadingProgress != null) {
                // Set to full on completion, whatever the last reported progress was.
                downloadingProgress.setProgress(100);
            }
            
            // Starts the subclass content now that the download has completed.
            onReady();
            break;
        }
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The float cast avoids integer division. For example, 25 of 200 bytes gives 0.125 * 100 =
        // 12.5, which shows as 12 after truncation.
        float downloaded = (float) progress.mOverallProgress / progress.mOverallTotal * 100;
        
        if (downloadingProgress != null) {
            downloadingProgress.setProgress((int) downloaded);
        }
    }


    /**
     * Checks if the expansion file already exists in the Android external storage
     * 
     * @return boolean if the expansion file exists or not
     * @throws IOException
     */
    protected boolean expansionFileExists() throws IOException {         
        boolean result = false;
         
        // we can only use on the exteral storage
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Reached only when external storage is mounted, as checked above.
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + EXP_PATH + getPackageName());
  
            try {
                // Asks for the main expansion file name (the true argument) for the installed
                // versionCode, so a file built for another version does not count.
                File expFile = new File(expPath, Helpers.getExpansionAPKFileName(getApplicationContext(), true, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
                
                if (expFile != null) {
                    log(LogLevel.DEBUG, TAG, "XAPK: Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + " - " + expFile.getAbsolutePath());
                    // True only if that exact file is present.
                    result = expFile.exists();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the own package is not found, result stays false and the fallback below
                // decides.
                e.printStackTrace();
            }
        }
        
        // Falls back to any expansion file in the custom location; RenraTiaUnityInterface hands
        // the same path to the Unity player.
        if (!result) {
            if (APKExpansionSupport.getFirstCustomExpansionFile(this) != null) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
