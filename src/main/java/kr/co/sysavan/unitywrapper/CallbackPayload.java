/*
 * Sends a result to the Unity game. Each Send method turns this object into JSON with one shared
 * Gson and calls UnitySendMessage on the PIDWrapper object with the matching method name. Only the
 * identifier and the payload are serialized, and any field whose declared type is a Throwable is
 * skipped at every level.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

/**
 * A result for the game: sent as JSON, {"identifier": ..., "payload": ...}, to the game object
 * GAME_OBJECT, whose method for each kind of result is named below.
 */
public class CallbackPayload<T> {
    public static final String GAME_OBJECT = "PIDWrapper";
    public static final String METHOD_MESSAGE = "OnMessage";
    public static final String METHOD_OWNED_ITEM = "OnOwnedItem";
    public static final String METHOD_OWNED_ITEM_ERROR = "OnOwnedItemError";
    public static final String METHOD_KIDSLOCK = "OnKidslock";
    public static final String METHOD_STATUS_RESULT = "OnStatusResult";
    public static final String METHOD_PURCHASE_SYNC = "OnPurchaseSync";

    /** An error's exception is not sent; its kind shows in the payload's own fields. */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Example: a payload with a String code and an Exception cause is sent with only the
            // code.
            return Throwable.class.isAssignableFrom(f.getDeclaredClass());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private final String identifier;
    private final T payload;

    /**
     * Both fields are null, and Gson omits null fields by default, so this sends {}.
     */
    public CallbackPayload() {
        this(null, null);
    }

    public CallbackPayload(String identifier, T payload) {
        this.identifier = identifier;
        this.payload = payload;
    }

    public void SendMessage() {
        send(METHOD_MESSAGE);
    }

    public void SendOwnedItemMessage() {
        send(METHOD_OWNED_ITEM);
    }

    public void SendOwnedItemErrorMessage() {
        send(METHOD_OWNED_ITEM_ERROR);
    }

    public void SendKidslockMessage() {
        send(METHOD_KIDSLOCK);
    }

    public void SendStatusResultMessage() {
        send(METHOD_STATUS_RESULT);
    }

    public void SendPurchaseSyncMessage() {
        send(METHOD_PURCHASE_SYNC);
    }

    /**
     * UnitySendMessage takes a single string argument, so every result travels as JSON text.
     */
    private void send(String method) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, GSON.toJson(this));
    }
}
