/*
 * Stand-in for the Google Play downloader library's DownloaderService. Once created it asks the
 * licensing stand-in, which refuses, so it reports STATE_FAILED_UNLICENSED; there is no download
 * server behind it, so an allowed check would end in STATE_FAILED_FETCHING_URL. Each state goes to
 * the client whose messenger arrived through onClientUpdated.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                report(mState);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        report(IDownloaderClient.STATE_FETCHING_URL);
        new LicenseChecker(this).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                report(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void dontAllow(int reason) {
                report(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void report(int state) {
        Log.i(TAG, "state " + state);
        mState = state;
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                mClient = null;
            }
        }
    }
}
