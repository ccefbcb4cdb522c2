/*
 * Passes a text message to a named method on a named game object in the Unity player.
 */
package com.renratia.utils;

import com.unity3d.player.UnityPlayer;

public final class UnityMessenger {
    private UnityMessenger() {
    }

    public static void sendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
