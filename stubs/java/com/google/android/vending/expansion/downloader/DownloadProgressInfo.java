/* Stand-in for the Google Play downloader library's DownloadProgressInfo (the fields read here). */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
