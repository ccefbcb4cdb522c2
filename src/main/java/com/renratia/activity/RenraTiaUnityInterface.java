package com.renratia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.renratia.Logging;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for activities that host Unity, such as RenraTiaNativeActivity.
 * Holds the code that these activities share.
 *
 */
public class RenraTiaUnityInterface {
    private static final String TAG = RenraTiaUnityInterface.class.getSimpleName();

    //Members
    private ActivityObserver mObserver;
    private UnityContainer unityContainer;
    private ZioskResetReceiver zioskResetReceiver;
    private AudioManager mAudioManager;
    private boolean shouldResumeUnity = true;
    private Set<UIChangeListener> uiChangeListeners;
    private Set<LifecycleEventListener> lifeCycleEventListeners;
    private BackButtonListener backButtonListener;
    private Activity activity;
    
    /**
     * Every focus-loss case sends "AUDIOFOCUS_LOSS" to Unity, then gives focus up entirely, so
     * focus only comes back through later requestAudioFocus calls in onStart, onResume or
     * onCreateAfterSuper.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() 
    {
        @Override
        public void onAudioFocusChange(int focusChange) 
        {
            switch (focusChange) 
            {
            case AudioManager.AUDIOFOCUS_GAIN:
                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange","AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange","AUDIOFOCUS_LOSS");
                // "this" is the same listener object as mAudioFocusListener, so this releases the
                // registration made in requestAudioFocus.
                mAudioManager.abandonAudioFocus(this); 
                break;
            }
        }
    };
    
    
    /**
     * Interface for getting back button features.
     */
    public interface BackButtonListener {
        boolean onBackButtonPressed();
    }
    
    /**
     * Interface for getting UI visibility and configuration changes.
     */
    public interface UIChangeListener {
        void uiChanged(int visibility); 
        void configurationChanged(Configuration newConfig);
    }
    
    /**
     * Interface for getting activity lifecycle events.
     */
    public interface LifecycleEventListener {
        /**
         * These ints only select a callback in callLifeCycleListeners; any other value notifies no
         * one.
         */
        public static final int RESUME = 1;
        public static final int PAUSE = 2;
        public static final int DESTROY = 3;
        void onActivityResume(); 
        void onActivityPause(); 
        void onActivityDestroy();
    }

    /**
     * Convenience method that gets the instance from the given activity.
     * The activity must implement the UnityContainer interface.
     */
    public static RenraTiaUnityInterface getInstanceFromActivity(Activity activity) {
        RenraTiaUnityInterface unityInterface = null;
        
        if (activity != null && activity instanceof UnityContainer) {
            unityInterface = ((UnityContainer)activity).getUnityInterface();
        }
        
        return unityInterface;
    }
    
    /**
     * Called from the UnityPlayerActivity that implements the {@link UnityContainer} 
     * interface. This must be called before both the host activitys super.onCreate(Bundle savedInstanceState).
     * 
     * @param hostActivity The Activity that hosts this native activity utility.
     */
    public void onCreateBeforeSuper(Activity hostActivity){
        activity = hostActivity;
        
        // The cast throws ClassCastException if the host does not implement UnityContainer; the
        // player must be stored before onCreateAfterSuper reads it back.
        unityContainer = (UnityContainer)activity;
        UnityPlayer unity = new UnityPlayer(activity);
        unityContainer.setUnityPlayer(unity);

        try {
            // If a custom expansion file exists, its path goes to the private UnityPlayer method
            // "nativeFile" by reflection. If that method is absent or throws, the error is only
            // printed and startup continues without that path.
            String customExpansionPath = APKExpansionSupport.getFirstCustomExpansionFile(activity);
                    
            if (customExpansionPath != null) {
                Method nativeFile = UnityPlayer.class.getDeclaredMethod("nativeFile", String.class);
                nativeFile.setAccessible(true);
                nativeFile.invoke(unity, customExpansionPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        zioskResetReceiver = new ZioskResetReceiver(); 
        zioskResetReceiver.start(activity);
    }
    
    /**
     * Called from the UnityPlayerActivity activity that implements the 
     * {@link UnityContainer} interface. 
     * This must be called after the host activitys super.onCreate(Bundle savedInstanceState).
     */
    public void onCreateAfterSuper() {
        UnityPlayer unity = unityContainer.getUnityPlayer();
        // takeSurface(null) stops NativeActivity from owning the window surface so the UnityPlayer
        // view can render into it instead.
        activity.getWindow().takeSurface(null);
        activity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        activity.getWindow().setFormat(PixelFormat.RGB_565);
        activity.getWindow().setBackgroundDrawableResource(android.R.color.white);
        
        // Use mode 1 as default
        int glesMode = unity.getSettings().getInt("gles_mode", 1);  
        boolean trueColor8888 = false;
        unity.init(glesMode, trueColor8888);
        
        View playerView = unity.getView();
        
        playerView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, 
            ViewGroup.LayoutParams.FILL_PARENT));
        
        activity.setContentView(playerView);
        playerView.requestFocus();
    
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        
        // These sets exist only after onCreateAfterSuper; listener add/remove calls or
        // configuration callbacks before then would hit null.
        lifeCycleEventListeners = new HashSet<LifecycleEventListener>();
        SetupUiChangeListener();
        AnalyticsSessionTracker.init(activity);
        
        requestAudioFocus();
    }
    
    /**
     * Called from host activity onStart().
     */
    public void onStart() {
        requestAudioFocus();
    }

    /**
     * Called from host activity onStop().
     */
    public void onStop() {
        abandonAudioFocus();
    }

    /**
     * Called when host activity wants to know when the UI states change
     */
    public void addUIChangeListener(UIChangeListener listener) {
        uiChangeListeners.add(listener);
    }
    
    /**
     * Called when host activity stops wanting to know when the UI states change
     */
    public void removeUIChangeListener(UIChangeListener listener) {
        uiChangeListeners.remove(listener);
    }
    
    /**
     * Called when host activity wants to know when lifecycle events occur
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifeCycleEventListeners.add(listener);
    }
    
    /**
     * Called when host activity stops wanting to know when lifecycle events occur
     */
    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifeCycleEventListeners.remove(listener);
    }
    
    /**
     * Called when host activity wants to use the back button 
     */
    public void setBackButtonListener(BackButtonListener listener) {
        backButtonListener = listener;
    }
    
    /**
     * Called from host activity onDestroy().
     */
    public void onDestroyBeforeSuper() {
        callLifeCycleListeners(LifecycleEventListener.DESTROY);
            
        if(zioskResetReceiver != null) {
            zioskResetReceiver.stop();
        }
        zioskResetReceiver = null;
    }
    
    /**
     * Called from host activity onDestroy().
     */
    public void onDestroyAfterSuper() {
        abandonAudioFocus();
        // Unity quits only after the host's super.onDestroy has run.
        unityContainer.getUnityPlayer().quit();
    }
    
    /**
     * Called from host activity onPause().
     */
    public void onPauseBeforeSuper() {
        callLifeCycleListeners(LifecycleEventListener.PAUSE);
        
        if (Adjust.isEnabled()) {
            Adjust.onPause();
        }
        
        try {
        	// A failure sending cached tracking data must not stop the pause sequence, so any
        	// exception is only logged.
        	Tracker.sendCachedData();
    	} catch (Exception e) {
    		Log.i("spx", " spxed " + e.getMessage() + " \n ");
    	}
        
        abandonAudioFocus();
        
        unityContainer.getUnityPlayer().pause();            
        
        // When finishing, Unity quits here already, so onDestroyAfterSuper calls quit a second
        // time.
        if (activity.isFinishing()) {
            unityContainer.getUnityPlayer().quit();
        }
    }
    
    /**
     * Called from host activity onPause().
     */
    public void onPauseAfterSuper() {
        // Focus is abandoned both before and after super.onPause; abandoning twice is harmless.
        abandonAudioFocus();
    }

    /**
     * Called from host activity onResume().
     */
    public void onResumeBeforeSuper() {
        Adjust.onResume();
        callLifeCycleListeners(LifecycleEventListener.RESUME);

    }

    /**
     * Called from host activity onResume().
     */
    public void onResumeAfterSuper() {
        requestAudioFocus();
        ViewUtil.enableImmersive(activity);
        
        // pauseUnity clears this flag, so an activity resume will not restart a player that
        // Unity-side code paused itself; only resumeUnity sets it again.
        if (shouldResumeUnity) {
            unityContainer.getUnityPlayer().resume();
        }
    }

    /**
     * Pause Unity
     */
    public void pauseUnity() {
        Logging.log(TAG, "pauseUnity");
        shouldResumeUnity = false;
        unityContainer.getUnityPlayer().pause();
    }
    
    /**
     * Resume Unity
     */
    public void resumeUnity() {
        Logging.log(TAG, "resumeUnity");
        shouldResumeUnity = true;
        unityContainer.getUnityPlayer().resume();
    }

    /**
     * Notifies anyone who is listening to lifecycle changes.
     * @param event
     */
    private void callLifeCycleListeners(int event) { 
        if (lifeCycleEventListeners != null && lifeCycleEventListeners.size() > 0) {
            // DESTROY is sent before any Unity shutdown, so listeners can still use the player.
            for (LifecycleEventListener listener : lifeCycleEventListeners) {
                if (listener != null) {
                    switch (event) {
                    case LifecycleEventListener.RESUME:
                        listener.onActivityResume();
                        break;
                    case LifecycleEventListener.PAUSE:
                        listener.onActivityPause();
                        break;
                    case LifecycleEventListener.DESTROY:
                        listener.onActivityDestroy();
                        break;
                    }
                }
            }
        }
    }

    
    /**
     * Sets up a listener to track ui changes and set appropriate values.
     */
    private void SetupUiChangeListener() {
        uiChangeListeners = new HashSet<UIChangeListener>();
        View decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) { 
                for (UIChangeListener listener : uiChangeListeners) {
                    if (listener != null) {
                        listener.uiChanged(visibility);
                    }
                }

                // When the fullscreen flag drops, immersive mode is re-applied only on API 19;
                // other versions are left to focus changes and onResume.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
                    // Re-enable immersive mode on KitKat 4.4 only.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        ViewUtil.enableImmersive(activity);
                    }
                }
            }
        });
    }

    /**
     * Called from the UnityPlayerActivity that implements the
     * @UnityContainer interface.
     * This must be called before both the host activitys super.onConfigurationChanged(Configuration newConfig).
            */
    public void onConfigurationChangedBeforeSuper(Configuration newConfig)
    {
        if (uiChangeListeners.size() > 0) {
            for (UIChangeListener listener : uiChangeListeners) {
                listener.configurationChanged(newConfig);
            }
        }        
    }
    
    /**
     * Called from the UnityPlayerActivity that implements the @UnityContainer
     * interface.
     * This must be called after the host activitys
     * super.onConfigurationChanged(Configuration newConfig).
     */
    public void onConfigurationChangedAfterSuper(Configuration newConfig) {
        unityContainer.getUnityPlayer().configurationChanged(newConfig);
    }

    /**
     * Called from the UnityPlayerActivity activity that implements the
     * UnityContainer interface.
     * This must be called before the host activity's super
     * .onWindowFocusChanged(boolean hasFocus).
     */
    public void onWindowFocusChangedBeforeSuper(boolean hasFocus) {
        if (hasFocus) {
            ViewUtil.enableImmersive(activity);
        }
    }
    
    /**
     * Called from the UnityPlayerActivity activity that implements the
     * UnityContainer interface.
     * This must be called after the host activitys super.onWindowFocusChanged(boolean hasFocus).
     */
	public void onWindowFocusChangedAfterSuper(boolean hasFocus) {
		unityContainer.getUnityPlayer().windowFocusChanged(hasFocus);
	}

    /**
     * Called from the UnityPlayerActivity activity that implements the
     * UnityContainer interface, in place of the host activitys
     * super.onKeyDown(int keyCode, KeyEvent event).
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean hasBackButtonListener = (backButtonListener != null);
        boolean retVal = false;

        // With a listener set, back key-down is swallowed so Unity never sees it; the listener
        // runs on key-up instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasBackButtonListener) {
            Logging.log(TAG, "onKeyDown(" + keyCode + ", " + event.getAction() + ") -> Swallowing input to not let it propagate.");
            retVal = true;
        }
        else {
            retVal = unityContainer.getUnityPlayer().onKeyDown(keyCode, event);
        }

        return retVal;
    }

    /**
     * Called from the UnityPlayerActivity activity that implements the
     * UnityContainer interface, in place of the host
     * activitys super.onKeyUp(int keyCode, KeyEvent event).
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logging.log(TAG, "onKeyUp(" + keyCode + ", " + event.getAction() + ") -> Back button hit");            
            
            if (backButtonListener != null) {
                // If the listener returns false, the back key-up still goes to Unity.
                if (backButtonListener.onBackButtonPressed()) {
                    return true;
                }
            }
        }
        
        return unityContainer.getUnityPlayer().onKeyUp(keyCode, event);
    }

    /**
     * Called from the UnityPlayerActivity activity that implements the
     * UnityContainer interface.
     * This must be called before the host activitys super.onBackPressed().
     */
    public boolean onBackPressed() {
        Logging.log(TAG, "onBackPressed()");
        
        boolean hasBackButtonListener = (backButtonListener != null);
        boolean retVal = false;

        if (hasBackButtonListener) {
            // Without a listener this returns false, and the host then falls through to its
            // default back handling.
            retVal = backButtonListener.onBackButtonPressed();
        }

        return retVal;
    }
    
    /**
     * Called from the UnityPlayerActivity activity that implements the
     * UnityContainer interface.
     * This must be called after the host activitys super.onActivityResult(int requestCode, int resultCode, Intent data)
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(mObserver != null) {
            mObserver.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
    
    /**
     * Called from the UnityPlayerActivity activity that implements the
     * UnityContainer interface, from its setActivityObserver(final ActivityObserver observer).
     */
    public void setActivityObserver(final ActivityObserver observer) {
        mObserver = observer;
    }
    
    //////////////////////////////////////////////////////////////////////                

    private boolean requestAudioFocus() 
    {
        // Requests permanent music-stream focus; the grant result is returned but every caller
        // ignores it.
        int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }
    
    private boolean abandonAudioFocus() 
    {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }
  
    interface UnityContainer {
        public UnityPlayer getUnityPlayer();
        public void setUnityPlayer(UnityPlayer uPlayer);
        public RenraTiaUnityInterface getUnityInterface();
    }
}
