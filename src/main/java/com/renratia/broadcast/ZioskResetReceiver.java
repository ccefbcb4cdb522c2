/*
 * Listens for the reset action broadcast and finishes the activity it is bound to. start() stores
 * the host activity and registers the receiver through it; stop() unregisters the receiver and
 * clears the activity. onReceive therefore uses the activity held between those two calls.
 */
package com.renratia.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratia.Logging;

/**
 * Finishes the hosting activity when the Ziosk tablet asks for a reset.
 */
public class ZioskResetReceiver extends BroadcastReceiver {
    /**
     * Only broadcasts with exactly this action string reach onReceive.
     */
    public static final String ACTION_RESET = "com.renratia.broadcast.ZIOSK_RESET";
    private static final String TAG = ZioskResetReceiver.class.getSimpleName();

    private Activity activity;

    public void start(Activity hostActivity) {
        activity = hostActivity;
        activity.registerReceiver(this, new IntentFilter(ACTION_RESET));
    }

    public void stop() {
        activity.unregisterReceiver(this);
        activity = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logging.log(TAG, "Reset requested, finishing " + activity.getClass().getSimpleName());
        activity.finish();
    }
}
