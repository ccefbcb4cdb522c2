/*
 * Checks under Robolectric how RenraTiaNativeActivity links the Unity player to the Android
 * lifecycle. It covers creation, the expansion path, pause and resume order, back key handling,
 * UI, configuration and result listeners, audio focus and the reset broadcast. Most checks read
 * the log: heard() keeps the entries of three tags, in order, as "tag: message", and tests call
 * ShadowLog.reset() to drop what setup logged. The controller is a field, so each test method gets
 * a fresh activity.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renratia.activity.RenraTiaUnityInterface.LifecycleEventListener;
import com.renratia.activity.RenraTiaUnityInterface.UIChangeListener;
import com.renratia.broadcast.ZioskResetReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    private final ActivityController<RenraTiaNativeActivity> controller =
            Robolectric.buildActivity(RenraTiaNativeActivity.class);

    /** What reached the player, the lifecycle listeners and Adjust, in order. */
    private static List<String> heard() {
        // Tags are matched as whole strings, so only these three pass, and the list keeps the
        // order in which entries were logged.
        return ShadowLog.getLogs().stream()
                .filter(item -> item.tag.matches("UnityPlayer|Listener|Adjust"))
                .map(item -> item.tag + ": " + item.msg)
                .collect(Collectors.toList());
    }

    private static String lastHeard() {
        List<String> heard = heard();
        // Throws when nothing has been heard, since index -1 is out of range.
        return heard.get(heard.size() - 1);
    }

    private static boolean resetReceiverRegistered(Activity activity) {
        // Receivers are looked up on the application's shadow and matched by type, so any reset
        // receiver instance counts.
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ZioskResetReceiver);
    }

    /**
     * Logs each callback under the Listener tag with its name, so heard() shows listener calls
     * interleaved with the player's.
     */
    private static class Listener implements LifecycleEventListener {
        private final String name;

        Listener(String name) {
            this.name = name;
        }

        public void onActivityResume() {
            Log.i("Listener", name + " resume");
        }

        public void onActivityPause() {
            Log.i("Listener", name + " pause");
        }

        public void onActivityDestroy() {
            Log.i("Listener", name + " destroy");
        }
    }

    @Test
    public void createStartsPlayerAndServices() {
        RenraTiaNativeActivity activity = controller.setup().get();

        // Creation must apply the landscape sensor orientation, log the player's init, put the
        // player view first in the content view with focus, request audio focus, set sticky
        // immersive mode and register the reset receiver.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(heard().contains("UnityPlayer: init 1 false"));
        View playerView = activity.getUnityPlayer().getView();
        assertSame(playerView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(playerView.isFocused());
        assertTrue(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest() != null);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue(resetReceiverRegistered(activity));
    }

    @Test
    public void customExpansionPathReachesPlayer() throws Exception {
        // The file is made before setup, so it is in place when the activity is created; the
        // player must receive its canonical path.
        File obb = new File(controller.get().getExternalFilesDir(null), "game.obb");
        assertTrue(obb.createNewFile());
        controller.setup();
        assertTrue(heard().contains("UnityPlayer: nativeFile " + obb.getCanonicalPath()));
    }

    @Test
    public void lifecycleReachesPlayerAdjustAndListenersInOrder() {
        RenraTiaNativeActivity activity = controller.setup().get();
        RenraTiaUnityInterface unity = activity.getUnityInterface();
        unity.addLifecycleEventListener(new Listener("kept"));
        Listener removed = new Listener("removed");
        unity.addLifecycleEventListener(removed);
        unity.removeLifecycleEventListener(removed);
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        // Clears the log so that only what follows pause, resume and destroy is compared.
        ShadowLog.reset();

        // The first pause must also give up audio focus.
        controller.pause();
        assertTrue(audio.getLastAbandonedAudioFocusListener() != null);
        controller.resume();
        // finish() is called before the second pause, so the activity is finishing when it pauses
        // and is destroyed.
        activity.finish();
        controller.pause().stop().destroy();
        // Listeners hear pause before the player does, and resume after the other tag's message
        // but before the player. quit is logged twice, once on each side of the listener's
        // destroy, and the removed listener never appears.
        assertEquals(Arrays.asList("Listener: kept pause", "Adjust: Adjust not initialized correctly",
                "UnityPlayer: pause",
                "Adjust: Adjust not initialized correctly", "Listener: kept resume", "UnityPlayer: resume",
                "Listener: kept pause", "Adjust: Adjust not initialized correctly",
                "UnityPlayer: pause", "UnityPlayer: quit",
                "Listener: kept destroy", "UnityPlayer: quit"), heard());
    }

    @Test
    public void resumeKeepsPlayerPausedByUnity() {
        RenraTiaNativeActivity activity = controller.setup().get();
        // After pauseUnity, an activity pause and resume must not resume the player; only
        // resumeUnity does.
        activity.getUnityInterface().pauseUnity();
        ShadowLog.reset();
        controller.pause().resume();
        assertFalse(heard().contains("UnityPlayer: resume"));

        activity.getUnityInterface().resumeUnity();
        assertEquals("UnityPlayer: resume", lastHeard());
    }

    @Test
    public void backListenerTakesBackKeysAndOtherKeysReachPlayer() {
        RenraTiaNativeActivity activity = controller.setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // onKeyUp gets the back event but key code A, and the player logs the code argument: 4 for
        // BACK, 29 for A.
        activity.onKeyUp(KeyEvent.KEYCODE_A, back);
        assertEquals(Arrays.asList("UnityPlayer: onKeyDown 4", "UnityPlayer: onKeyUp 29"),
                heard().subList(heard().size() - 2, heard().size()));

        boolean[] consume = {true};
        List<String> pressed = new ArrayList<>();
        // add() returns true, so the listener records each call and returns consume[0].
        activity.getUnityInterface().setBackButtonListener(() -> pressed.add("back") && consume[0]);
        ShadowLog.reset();
        // With a consuming listener, both key methods return true and neither reaches the player.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        // A consumed back press does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        consume[0] = false;
        // With the listener declining, this key-up goes on to the player; it is the only entry
        // heard since the reset, and the four back events gave three listener calls.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(Arrays.asList("back", "back", "back"), pressed);
        assertEquals(Arrays.asList("UnityPlayer: onKeyUp 4"), heard());

        // Clearing the listener restores the default back press, which finishes the activity.
        activity.getUnityInterface().setBackButtonListener(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uiConfigurationAndResultsReachTheirListeners() {
        RenraTiaNativeActivity activity = controller.setup().get();
        List<Object> heardByListeners = new ArrayList<>();
        activity.getUnityInterface().addUIChangeListener(new UIChangeListener() {
            public void uiChanged(int visibility) {
                heardByListeners.add(visibility);
            }

            public void configurationChanged(Configuration newConfig) {
                heardByListeners.add(newConfig.orientation);
            }
        });
        // The observer records the request code only when it is handed this activity, and -1
        // otherwise, so a wrong activity shows up in the list.
        activity.setActivityObserver((observed, requestCode, resultCode, data) -> heardByListeners.add(observed == activity ? requestCode : -1));

        // Dispatching through the decor view reaches the UI change listener with the flags.
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The configuration change reaches both the UI listener and the player, which logs the new
        // orientation.
        controller.configurationChange(portrait);
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 7);
        // Receiving a result for request 7 reaches the activity observer.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        // Listener calls are expected in event order: visibility flags, orientation, request code.
        assertEquals(Arrays.asList(View.SYSTEM_UI_FLAG_FULLSCREEN, Configuration.ORIENTATION_PORTRAIT, 7), heardByListeners);
        assertTrue(heard().contains("UnityPlayer: configurationChanged " + Configuration.ORIENTATION_PORTRAIT));
        assertSame(activity.getUnityInterface(), RenraTiaUnityInterface.getInstanceFromActivity(activity));
        // A plain Activity has no interface, so the lookup gives null.
        assertNull(RenraTiaUnityInterface.getInstanceFromActivity(new Activity()));
    }

    @Test
    public void audioFocusChangesReachUnity() {
        RenraTiaNativeActivity activity = controller.setup().get();
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        // The focus listener is taken from the request made during creation.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Loss is passed by name to a game object method, and focus is then abandoned with the
        // same listener.
        assertTrue(heard().contains("UnityPlayer: UnitySendMessage TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_LOSS)"));
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Gain is passed on the same way and is the newest entry.
        assertEquals("UnityPlayer: UnitySendMessage TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_GAIN)", lastHeard());
    }

    @Test
    public void resetBroadcastFinishesActivityAndQuitsPlayer() {
        RenraTiaNativeActivity activity = controller.setup().get();
        activity.sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        // Broadcasts are delivered through the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        assertEquals("UnityPlayer: quit", lastHeard());
        // Destruction unregisters the receiver, and the player's quit is the last entry.
        assertFalse(resetReceiverRegistered(activity));
        // A broadcast after destruction reaches no receiver; the test only needs delivery to raise
        // nothing.
        activity.sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
