/*
 * Static entry points for the game engine. Each call starts a login, profile or membership screen,
 * or forwards a request to PinkfongID, MembershipManager or SSCore. Results are sent back
 * asynchronously through CallbackPayload to the callback name the caller passed, and ErrorManager
 * handles the empty and error replies. setupSDK must run before the membership calls. It
 * initializes SSCore and then, on the UI thread, calls MembershipManager.init with a
 * market-specific Config. Several calls are posted with runOnUiThread because the SDKs they reach
 * open UI.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.Config;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;
import kr.co.sysavan.pinkfongid.membership_google.Security;
import kr.co.sysavan.sscore.SSCore;
import kr.co.sysavan.sscore.SSUDID;

public class PIDWrapper {
    /**
     * Shared toggle for checkTestCallback; it flips on each call and lives for the process.
     */
    private static boolean isTest = false;
    private static final String LOGTAG = "Memberhip_UNITY_WRAPPER";
    /**
     * Used as a strict lower bound, so the public key must have at least one character.
     */
    private static final int MINIMUM_STRING_LENGTH = 0;
    /**
     * enableAmazon is compared against this value: 0 selects the Google path and any other value
     * selects Config.Market.Amazon.
     */
    private static final int MARKET_GOOGLE = 0;

    public static void init() {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] init is called ");
    }

    public static void login(Activity activity, String callbackname ) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] login is called ");
        // The activity takes over the flow and delivers the login result to callbackname itself.
        PIDWrapperActivity.startActivityForLogin(activity,callbackname);
    }

    public static void signup(Activity activity, String callbackname ) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] signup is called ");
        PIDWrapperActivity.startActivityForSignup(activity, callbackname);
    }

    public static void logout(Activity activity, String callbackname) {

        // The completion always reports success true with null fields, whatever the logout outcome
        // was.
        activity.runOnUiThread(()->PinkfongID.getInstance(activity).logoutAsync(true, () -> {
            Log.d( LOGTAG, "[Memberhip_UNITY_WRAPPER] Logout called from sdk");
            CallbackPayload sender  = new CallbackPayload(callbackname, new PinkfongID.LoginResult(true, null,null));
            sender.SendMessage();
        }));
    }

    public static void profile(Activity activity, String callbackname ) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] profile is called ");
        PIDWrapperActivity.startActivityForProfile(activity,callbackname);
    }

    public static void fetchUserInfo(Activity activity, String callbackName) {
        PinkfongID.getInstance(activity).fetchUserInfoAsync(userInfo -> {
            Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] onFetchUserInfoAsyncComplete ?" + userInfo.getRawJson());
            // Only the success flag is forwarded; the user info itself is logged, not sent.
            CallbackPayload sender = new CallbackPayload(callbackName, new PinkfongID.LoginResult(userInfo.isSuccess(), null, null));
            sender.SendMessage();
        });
    }

    public static void performActionWithFreshTokens(Activity activity, String callbackName, boolean forceNetwork) {
        // forceNetwork is passed through unchanged to fetchAccessTokenAsync; the second argument
        // is null.
        PinkfongID.getInstance(activity).fetchAccessTokenAsync(forceNetwork,null,new PinkfongID.FetchAccessTokenAsyncCallback(){
            @Override
            public void onFetchAccessTokenAsyncComplete(PinkfongID.FetchAccessTokenResult result) {
                Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] onFetchAccessTokenAsyncComplete ?" + result.isSuccess());
                // On failure the token passed along is whatever getAccessToken returns for the
                // failed result.
                CallbackPayload sender = new CallbackPayload(callbackName, new PinkfongID.LoginResult(result.isSuccess(), null, result.getAccessToken()));
                sender.SendMessage();
            }
        });
    }

    public static void setupSDK(final Activity activity, String publicEncodingKey,
                                int enableAmazon, long pkgVer, boolean isTestMode, String appcmsID, boolean forceLandscape) {

        Log.d(LOGTAG,"[Memberhip_UNITY_WRAPPER] setupSDK enable amzon" + enableAmazon);
        Log.d(LOGTAG,"[Memberhip_UNITY_WRAPPER]setupSDK publicEncodingKey" + publicEncodingKey);
        Log.d(LOGTAG,"[Memberhip_UNITY_WRAPPER] setupSDK isTestMode" + isTestMode);
        Log.d(LOGTAG,"[Memberhip_UNITY_WRAPPER] setupSDK forceLandsacpe" + forceLandscape);
        Log.d(LOGTAG,"[Memberhip_UNITY_WRAPPER] setupSDK appcmsID" + appcmsID);


        // SSCore is initialized synchronously on the calling thread, before the market setup is
        // posted to the UI thread.
        SSCore.INSTANCE.initialize(activity.getApplication(), appcmsID);

        activity.runOnUiThread(()->
        {
            // For example, enableAmazon 0 leads to setupForGoogleMarket, while 1 builds a
            // Config.Market.Amazon config that passes isTestMode to both the market and the
            // server.
            if (enableAmazon == MARKET_GOOGLE) {
                Log.d(LOGTAG,"[Memberhip_UNITY_WRAPPER] Google Market ");
                setupForGoogleMarket(activity,publicEncodingKey,appcmsID,forceLandscape,isTestMode);
            }
            else {
                Log.d(LOGTAG,"[Memberhip_UNITY_WRAPPER] amazon Market ");
                Config config = Config.newBuilder()
                        .setMarket(new Config.Market.Amazon(isTestMode))
                        .setServer(new Config.Server.Interactive(isTestMode, 10000, 1))
                        .build();
                MembershipManager.init(activity.getApplicationContext(), config);
            }
        });
    }
    private static void setupForGoogleMarket(final Activity activity, final String publicEncodingKey ,final String appcmsID, boolean forceLandscape, boolean isTestMode) {
        // An empty key skips initialization entirely and only logs, so MembershipManager stays
        // uninitialized.
        if (PIDWrapper.MINIMUM_STRING_LENGTH < publicEncodingKey.length()) {
            Config config = setupOrientation(forceLandscape,isTestMode);

            // Set on the static Security field before MembershipManager.init runs.
            Security.BASE_64_ENCODED_PUBLIC_KEY = publicEncodingKey;
            try {
                if (config != null) {
                    MembershipManager.init(activity.getBaseContext(), config);
                }
            } catch (Exception e) {
                Log.d( LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK init Error " + e.getMessage());
            }
        }
        else {
            Log.d( LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK init Error " + appcmsID);
        }
    }

    private static Config setupOrientation (boolean forceLandscape, boolean isTestMode) {
        Config config = null;

        // The two configs differ only in setScreenVertical, which is added when landscape is not
        // forced.
        if (forceLandscape) {
            config = Config.newBuilder()
                    .setMarket(Config.Market.Google.INSTANCE)
                    .setServer(new Config.Server.Interactive(isTestMode, 10000, 1))
                    .build();
        }
        else {
            config = Config.newBuilder()
                    .setMarket(Config.Market.Google.INSTANCE)
                    .setServer(new Config.Server.Interactive(isTestMode, 10000, 1))
                    .setScreenVertical()
                    .build();
        }
        return config;

    }

    public static void checkTestCallback(Activity activity, String callbackName) {
        // Alternates replies: the first call sends an error callback with code 200, the second an
        // empty list, the third the error again, and so on.
        if (!isTest) {
            isTest = true;
            ErrorManager.sendErrorCallback(callbackName, 200);
        } else {
            isTest = false;
            ErrorManager.sendEmptyCallback(callbackName);
        }
    }

    public static void startMembershipPage(Activity activity) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] startMembershipPage 20260507_v3");
        // The activity start is posted to the UI thread, so the SSUDID lookups below run before
        // the page opens.
        activity.runOnUiThread(()->PIDWrapperActivity.startActivityForMembership(activity, "Hello"));

        // Read the SSUDID once via reflection and once via the direct accessor
        String ssudid;
        try {
            // If the reflective lookup fails, the value falls back to an empty string and is only
            // logged.
            ssudid = (String) SSUDID.INSTANCE.getClass().getMethod("getSSUDID").invoke(SSUDID.INSTANCE);
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to get SSUDID via reflection", e);
            ssudid = "";
        }
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] second SSUDID.INSTANCE.getSSUDID(); startMembershipPage + ssudid jordan " + ssudid);
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] second SSUDID.INSTANCE.getSSUDID(); startMembershipPage + ssudid jordan " + SSUDID.getSSUDID());
    }

    public static void getVSKUS(Activity activity, String identifier) {
        // Reads the owned list a second time to send it; an empty list goes to the empty callback
        // instead.
        if (MembershipManager.getOwnedVSKUs().size() > 0) {
            CallbackPayload payload = new CallbackPayload<List<String>>(identifier, MembershipManager.getOwnedVSKUs());
            payload.SendOwnedItemMessage();
        } else {
            Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] Result.Success but No OwnedItems");
            ErrorManager.sendEmptyCallback(identifier);
        }
    }

    public static void syncSDK(final Activity activity, final String identifier) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] syncSDK is called");

        SyncParams syncParams = new SyncParams.Builder()
                .setCallback(it -> {
                    // A non-empty Success sends the owned list, and an empty one sends the empty
                    // callback. A Result.Error sends an error callback, and any other result sends
                    // nothing.
                    if (it instanceof Result.Success) {
                        Log.d(LOGTAG, "Result.Success");
                        if (((Result.Success<List<String>>) it).getData().size() > 0) {
                            CallbackPayload payload = new CallbackPayload<List<String>>(identifier, ((Result.Success<List<String>>) it).getData());
                            payload.SendOwnedItemMessage();
                        } else {
                            Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] Result.Success but No OwnedItems");
                            ErrorManager.sendEmptyCallback(identifier);
                        }
                    } else {
                        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] Result.Failure");
                        if (it instanceof Result.Error) {
                            ErrorManager.sendErrorCallback(identifier, (Result.Error) it);
                        }
                    }
                    // The callback must return a value to satisfy its function type; null is
                    // returned after the reply is sent.
                    return null;
                })
                .build();

        // The request runs asynchronously; replies arrive only through the callback above.
        MembershipManager.sync(syncParams);
    }

    public static void showKidsLock(final Activity activity, final String callbackname) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] showKidsLock");

        // Only the success lambda replies to callbackname, with true through SendKidslockMessage;
        // the failure lambda just logs, so the caller gets no false reply.
        activity.runOnUiThread(()->MembershipManager.showKidsLock(activity
                ,()-> {
                    Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] Success");
                    BooleanResultCallback kidslockCallback = BooleanResultCallback.result(true);
                    CallbackPayload<BooleanResultCallback> payload = new CallbackPayload<BooleanResultCallback>(callbackname, kidslockCallback);
                    payload.SendKidslockMessage();
                    return null;
                }
                ,()-> {
                    Log.d( LOGTAG, "False");
                    return null;
                }
        ));

    }

    public static void showLogoutConfirmPopupIfNeed(Activity activity, String callback) {

        activity.runOnUiThread(()->MembershipManager.showLogoutConfirmPopupIfNeed(activity,
                (status) -> {
                    // The status from the popup is wrapped and sent as-is through
                    // SendStatusResultMessage.
                    StatusResultCallback statusResult = StatusResultCallback.result(status);
                    CallbackPayload<StatusResultCallback> statusResultPayload = new CallbackPayload<StatusResultCallback>(callback, statusResult);
                    statusResultPayload.SendStatusResultMessage();
                    return null;
                }));
    }


    public static void moveMoreApps(Activity activity) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] moveMoreApps");
        activity.runOnUiThread(()->PIDWrapperActivity.startActivityForMoreApps(activity,"Hello"));
    }

    public static String getDeviceUniqueIdentifier() {
        // Returned directly from SSUDID with no reflective fallback, unlike startMembershipPage.
        String ssudid = SSUDID.getSSUDID();
        Log.d("jordan", "getDeviceUniqueIdentifier called "+ ssudid);
        return ssudid;
    }




}
