/*
 * Stand-in for the Unity engine's UnityPlayer. The engine itself is not rebuilt: this keeps the
 * members that the project calls, shows a plain view in place of the game, and logs under the
 * tag "UnityPlayer" every call that reaches the engine, so that a run can read it.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    private final Context mContext;
    private final View mView;

    public UnityPlayer(Context context) {
        mContext = context;
        mView = new View(context);
        mView.setFocusable(true);
        Log.i(TAG, "created");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public SharedPreferences getSettings() {
        return mContext.getSharedPreferences(mContext.getPackageName() + ".unity", Context.MODE_PRIVATE);
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.i(TAG, "init " + glesMode + " " + trueColor8888);
    }

    public View getView() {
        return mView;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp " + keyCode);
        return true;
    }

    private void nativeFile(String path) {
        Log.i(TAG, "nativeFile " + path);
    }
}
