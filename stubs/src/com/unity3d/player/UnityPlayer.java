// Stand-in for the Unity engine's UnityPlayer (Unity is not served here): the members that this
// SDK calls. UnitySendMessage prints each message, so a run shows what the game would receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
