/* Stand-in for the Google Play downloader library's IDownloaderService (the called member). */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
