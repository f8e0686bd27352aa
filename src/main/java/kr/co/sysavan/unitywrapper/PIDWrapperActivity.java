/*
 * Relays a launch request to a PinkfongID or membership screen through an invisible-transition
 * trampoline activity, then reports the outcome back and closes. A static starter stores an
 * identifier and one of five request codes as intent extras. onCreate restores both, from the
 * intent on first launch or from saved state after recreation. onResume dispatches on the request
 * code. onActivityResult turns the child screen's result into a CallbackPayload message and
 * finishes.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;

public class PIDWrapperActivity extends AppCompatActivity {

    private static final String LOG = "PIDWrapperActivity";

    private static final String KEY_REQUEST_CODE = "request_code";
    private static final String KEY_IDENTIFIER = "identifier";

    private static final int REQUEST_LOGIN = 100;
    private static final int REQUEST_SIGN_UP = 101;
    private static final int REQUEST_PROFILE = 102;
    private static final int REQUEST_MEMBERSHIP = 103;

    private static final int REQUEST_MOREAPPS = 104;

    private String identifier;
    /**
     * Sentinel matching no request case, so an instance whose state was never extracted falls to
     * the default branch and finishes.
     */
    private int requestCode = -1;

    public static void startActivityForLogin(Activity activity, String identifier) {
        startActivityWithIdentifier(activity, identifier, REQUEST_LOGIN);
    }

    public static void startActivityForSignup(Activity activity, String identifier) {
        startActivityWithIdentifier(activity, identifier, REQUEST_SIGN_UP);
    }

    public static void startActivityForProfile(Activity activity, String identifier) {
        startActivityWithIdentifier(activity, identifier, REQUEST_PROFILE);
    }

    public static void startActivityForMembership(Activity activity, String identifier) {
        startActivityWithIdentifier(activity, identifier, REQUEST_MEMBERSHIP);
    }

    public static void startActivityForMoreApps(Activity activity, String identifier) {
        Log.d(LOG, "startActivityForMoreApps");
        startActivityWithIdentifier(activity, identifier, REQUEST_MOREAPPS);
    }

    /**
     * Uses startActivity rather than startActivityForResult, so the caller gets no result
     * directly; the request code travels as an extra and results are delivered through
     * CallbackPayload instead.
     */
    private static void startActivityWithIdentifier(Activity activity, String identifier, int requestCode) {
        Log.d(LOG, "startActivityWithIdentifier");
        Intent intent = new Intent(activity.getApplicationContext(), PIDWrapperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(KEY_IDENTIFIER, identifier);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null saved state means a fresh launch, so the values come from the intent; otherwise
        // the values saved in onSaveInstanceState survive recreation.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            extractState(savedInstanceState);
        }
    }

    private void extractState(@Nullable Bundle bundle) {
        // Without extras there is no request to serve. A bundle lacking the code key yields
        // getInt's default of 0, which also reaches the default branch in startPIDActivity and
        // finishes.
        if (bundle == null) {
            finish();
            return;
        }
        identifier = bundle.getString(KEY_IDENTIFIER);
        requestCode = bundle.getInt(KEY_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IDENTIFIER, identifier);
        outState.putInt(KEY_REQUEST_CODE, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPIDActivity();
    }

    /**
     * The login, signup, profile and membership branches each launch the child screen with this
     * activity and the matching code, so its result returns to onActivityResult under that code.
     */
    private void startPIDActivity() {
        switch(requestCode) {
            case REQUEST_LOGIN:
                runOnUiThread(() -> PinkfongID.getInstance(PIDWrapperActivity.this).login(PIDWrapperActivity.this, REQUEST_LOGIN));
                break;
            case REQUEST_SIGN_UP:
                runOnUiThread(() -> PinkfongID.getInstance(PIDWrapperActivity.this).signup(PIDWrapperActivity.this, REQUEST_SIGN_UP));
                break;
            case REQUEST_PROFILE:
                runOnUiThread(() -> PinkfongID.getInstance(PIDWrapperActivity.this).showProfilePage(PIDWrapperActivity.this, REQUEST_PROFILE));
                break;
            case REQUEST_MEMBERSHIP:
                runOnUiThread(() ->
                    MembershipManager.startMembershipPage(this, new Bundle(), REQUEST_MEMBERSHIP));
                break;
            case REQUEST_MOREAPPS :
                runOnUiThread(() -> {
                    // More-apps is never routed through onActivityResult; this callback closes the
                    // wrapper instead. Returning null satisfies the callback's required return
                    // value.
                    MembershipManager.showMoreApps(this, 1, () -> {
                        finish();
                        return null;
                    });
                });
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login, signup and profile share one path: the result is converted to a LoginResult and
        // sent together with the identifier supplied at launch. Membership sends a purchase-sync
        // message with no identifier.
        switch(requestCode){
            case REQUEST_LOGIN:
            case REQUEST_SIGN_UP:
            case REQUEST_PROFILE:
                PinkfongID.LoginResult loginResult = PinkfongID.LoginResult.Companion.fromOnActivityResult(resultCode, data);
                CallbackPayload callbackPayload = new CallbackPayload(this.identifier, loginResult);
                callbackPayload.SendMessage();
                break;
            case REQUEST_MEMBERSHIP:
                Log.d(LOG, "OnActivityResult is called ");
                CallbackPayload purchasePayload = new CallbackPayload();
                purchasePayload.SendPurchaseSyncMessage();
                break;
            default:
                break;
        }
        // Runs for every code, including unrecognised ones, so the trampoline never stays on
        // screen after a child result arrives.
        finish();
    }
}
