/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this build).
 * Only UnitySendMessage is called here; each message becomes one log line, tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
