/*
 * Hosts the Unity player in a NativeActivity by delegating each lifecycle, input and result
 * callback to a RenraTiaUnityInterface created in onCreate. The interface builds the UnityPlayer,
 * stores it here through setUnityPlayer, and reads it back through getUnityPlayer.
 * getUnityInterface lets other code reach the same helper from the activity. Key and back events
 * go to the interface first, and it may consume them.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ScreenOrientationManager;
import com.unity3d.player.UnityPlayer;

/**
 * Base for Toca Boca activities.
 * Manages life cycle information, loading, etc.
 *
 */
public class RenraTiaNativeActivity extends NativeActivity implements ObservableActivity, SessionTrackedActivity, RenraTiaUnityInterface.UnityContainer {
    /**
     * Lifecycle calls are forwarded to RenraTiaUnityInterface. Its Before/After hooks must stay on
     * the matching side of each super call, as documented there.
     */
    private static final String TAG = RenraTiaNativeActivity.class.getSimpleName();
    
    /**
     * Set only by the interface during onCreateBeforeSuper, so it is null before that point.
     */
    private UnityPlayer mUnityPlayer;
    private RenraTiaUnityInterface unityInterface;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Init.
        ScreenOrientationManager.setScreenOrientation(this);
        // The interface is created before super.onCreate because onCreateBeforeSuper builds the
        // player and requests the no-title window feature. onCreateAfterSuper then installs the
        // player view as content.
        unityInterface = new RenraTiaUnityInterface();
        unityInterface.onCreateBeforeSuper(this);

        super.onCreate(savedInstanceState);
        
        unityInterface.onCreateAfterSuper();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The interface requests audio focus after super.onStart, and onStop mirrors this by
        // abandoning focus after super.onStop.
        unityInterface.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        unityInterface.onStop();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setUnityPlayer(UnityPlayer player) {
        mUnityPlayer = player;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public RenraTiaUnityInterface getUnityInterface() {
        return unityInterface;
    }


    @Override
    protected void onDestroy () {
        // If the interface was never created, only super.onDestroy runs. Otherwise the interface
        // notifies lifecycle listeners before super and quits the player after it.
        if (unityInterface != null) {
            unityInterface.onDestroyBeforeSuper();
            
            super.onDestroy();
            
            unityInterface.onDestroyAfterSuper();
        }
        else {
            super.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        unityInterface.onPauseBeforeSuper();
        
        super.onPause();
        
        unityInterface.onPauseAfterSuper();
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onResume() {
        unityInterface.onResumeBeforeSuper();
        
        super.onResume();
        
        unityInterface.onResumeAfterSuper();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {       
        unityInterface.onConfigurationChangedBeforeSuper(newConfig);
        
        super.onConfigurationChanged(newConfig);
        
        unityInterface.onConfigurationChangedAfterSuper(newConfig);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {        
        unityInterface.onWindowFocusChangedBeforeSuper(hasFocus);
        
        super.onWindowFocusChanged(hasFocus);
        
        unityInterface.onWindowFocusChangedAfterSuper(hasFocus);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is not called. BACK is swallowed when a back listener is set, and every
        // other key goes to the UnityPlayer.
        return unityInterface.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {        
        boolean result = unityInterface.onKeyUp(keyCode, event);
        
        Logging.log(TAG, "onKeyUp returns: " + (result ? "true" : "false"));
        
        return result;
    }
    
    @Override
    public void onBackPressed() {
        // Default back handling runs only when no listener is set or the listener returned false.
        if (!unityInterface.onBackPressed()) {
            super.onBackPressed();
        }
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super so that the registered observer sees the result.
        unityInterface.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setActivityObserver(final ActivityObserver observer) {
        // Stored in the interface, which passes the host activity to the observer along with each
        // result.
        unityInterface.setActivityObserver(observer);
    }
}
