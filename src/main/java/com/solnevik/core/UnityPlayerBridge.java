/*
 * Forwards a text message to a named method of a named game object through UnityPlayer.
 */
package com.solnevik.core;

import com.unity3d.player.UnityPlayer;

/** Hands messages to the game. */
public class UnityPlayerBridge {

    public static void sendMsg(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
