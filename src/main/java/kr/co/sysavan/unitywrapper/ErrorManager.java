/*
 * Static helpers that turn failures and empty results into callbacks sent through CallbackPayload
 * to a receiver named by the identifier argument. sendEmptyCallback sends an empty string list as
 * an owned-item message. sendErrorCallback maps an error code, taken from a Result.Error or given
 * as an int, to an ErrorResultCallback and sends it as an owned-item error message. The
 * sendErrorCase overloads only log and build a local placeholder list.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public class ErrorManager {
    private static String LOGTAG = "ErrorManager";

    static public void sendErrorCase(String identifier, Result.Error error){
        // These logs dereference error.getError(), so it must be non-null or the call throws.
        Log.d(LOGTAG, "sendErrorCase tostring " + error.toString());
        Log.d(LOGTAG, "sendErrorCase geterror " +error.getError());
        Log.d(LOGTAG, "sendErrorCase getcode " + error.getError().getCode());
        List<OwnedItem> payload    = new ArrayList<>();
        payload.add(new OwnedItem("null", "null", null, 0, 0L, 0L,0L,0, false, false, "null", "null", "null",null,  0L, false));
    }

    static public void sendErrorCase (String identifier, String code) {
        List<OwnedItem> payload    = new ArrayList<>();
        payload.add(new OwnedItem("null", "null", null, 0, 0L, 0L,0L,0, false, false, "null", "null", "null",null,  0L, false));
    }

    static public void sendEmptyCallback(String identifier) {
        ArrayList<String> emptyList = new ArrayList<>();
        // An empty list marks a success with no items, as opposed to the error message path.
        CallbackPayload sender = new CallbackPayload<ArrayList<String>>(identifier, emptyList);
        sender.SendOwnedItemMessage();
    }
    static public void sendErrorCallback(String identifier, Result.Error error) {
        Log.d(LOGTAG, "errorCallbackTest");

        // The response code is taken from the wrapped error, so error.getError() must be non-null.
        ErrorResultCallback errorCallback = ErrorResultCallback.result(error.getError().getCode());
        CallbackPayload sender = new CallbackPayload<ErrorResultCallback>(identifier, errorCallback);
        sender.SendOwnedItemErrorMessage();
    }

    static public void sendErrorCallback(String identifier, int responseCode) {
        Log.d(LOGTAG, "errorCallbackTest");

        // Same path as the Result.Error overload, but with a raw code such as 200 from
        // checkTestCallback.
        ErrorResultCallback errorCallback = ErrorResultCallback.result(responseCode);
        CallbackPayload sender = new CallbackPayload<ErrorResultCallback>(identifier, errorCallback);
        sender.SendOwnedItemErrorMessage();
    }
}
