// Stand-in for the Unity engine's UnityPlayer (Unity is not served here): the members that this
// SDK calls. UnitySendMessage prints each message and keeps it, so a run shows what the game
// would receive.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** Each message sent, as {game object, method, message}, in order. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
