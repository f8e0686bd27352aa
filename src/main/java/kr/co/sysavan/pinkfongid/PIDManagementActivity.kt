/*
 * Runs an AppAuth authorization-code login and returns the outcome to the activity that started
 * it. Callers build the start intent with createStartForResultIntent, and onCreate restores the
 * serialized request from that intent or from saved state. onResume opens the browser once: a
 * custom tab, an external browser or PIDLocalWebBrowser. The browser result comes back through
 * startAuthLauncher into handleResultFromBrowser, which hands a returned code to the token
 * exchange. The success and failure handlers set the activity result, finish, and reset the shared
 * PinkfongID flow state.
 */
package kr.co.sysavan.pinkfongid

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.co.sysavan.sscore.SSLogger
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors
import net.openid.appauth.AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

internal class PIDManagementActivity : AppCompatActivity() {

    /**
     * Set once the browser has been launched, and saved and restored with the instance state, so a
     * resumed or recreated activity does not start a second flow.
     */
    private var authorizationStarted: Boolean = false
    /**
     * Set as soon as a browser result with extras is being processed; onBackPressed checks it.
     */
    private var handleResultFromBrowserStarted: Boolean = false
    /**
     * Chooses PIDLocalWebBrowser instead of the AppAuth browser; read from the start intent and
     * kept across recreation.
     */
    private var useLocalWebBrowser: Boolean = false
    private val useContracts = true
    /**
     * Assigned only in extractState, which finishes the activity when it cannot assign it.
     */
    private lateinit var authRequest: AuthorizationRequest

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; any result code other than RESULT_CANCELED is treated as a
     * browser success.
     */
    private val startAuthLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleResultFromBrowser(it.resultCode != RESULT_CANCELED, it.data)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fresh launch reads the request from the start intent's extras; after recreation the
        // same keys come from onSaveInstanceState, together with authorizationStarted.
        if (savedInstanceState == null) {
            extractState(intent.extras)
        } else {
            extractState(savedInstanceState)
        }
    }

    /**
     * Targets the browser picked by the shared AuthorizationService's descriptor: its custom-tab
     * intent when custom tabs are used, otherwise a plain ACTION_VIEW, pinned to that browser's
     * package with the request URI as data.
     */
    private fun prepareAuthorizationRequestIntent(
        authorizationRequest: AuthorizationRequest,
        customTabsIntent: CustomTabsIntent
    ): Intent {
        val authService = PinkfongID.authService
        val authRequestIntent = authorizationRequest.toUri()

        val intentBuilder: Intent = if (authService.browserDescriptor.useCustomTab) {
            customTabsIntent.intent
        } else {
            Intent(Intent.ACTION_VIEW)
        }
        intentBuilder.setPackage(authService.browserDescriptor.packageName)
        intentBuilder.setData(authRequestIntent)

        PinkfongID.logger.debug(
            "Using ${intentBuilder.getPackage()} as browser for auth, custom tab = ${
                authService.browserDescriptor.useCustomTab
            }"
        )
        PinkfongID.logger.debug(
            "Initiating authorization request to ${authorizationRequest.configuration.authorizationEndpoint}"
        )

        return intentBuilder
    }

    override fun onResume() {
        super.onResume()

        // Later resumes, such as returning from the browser, start nothing new; with contracts the
        // result arrives through startAuthLauncher instead.
        if (authorizationStarted) {
            if (!useContracts && intent.hasExtra(EXTRA_RESULT_SUCC)) {
                handleResultFromBrowser(
                    intent.getBooleanExtra(
                        EXTRA_RESULT_SUCC,
                        false
                    ), intent
                )
            }
        } else {
            val authIntent: Intent

            if (useLocalWebBrowser) {
                authIntent = Intent(this, PIDLocalWebBrowser::class.java).setData(authRequest.toUri())
            } else {
                val authService = PinkfongID.authService
                // The tab hides sharing, download, bookmarks, background interaction and the
                // hand-off to an external handler, so the login page stays in this tab.
                val customTabsIntent = authService.createCustomTabsIntentBuilder(authRequest.toUri())
                    .setUrlBarHidingEnabled(true)
                    .setShowTitle(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .setDownloadButtonEnabled(false)
                    .setBookmarksButtonEnabled(false)
                    .setBackgroundInteractionEnabled(false)
                    .setSendToExternalDefaultHandlerEnabled(false)
                    .setShareIdentityEnabled(false)
                    .build().apply {
                        // Names this app's package as the referrer, using the android-app scheme.
                        this.intent.putExtra(
                            Intent.EXTRA_REFERRER,
                            Uri.parse("android-app://$packageName")
                        )
                    }

                authIntent = prepareAuthorizationRequestIntent(authRequest, customTabsIntent)
            }

            if (useContracts) {
                // AuthorizationManagementActivity wraps the browser intent and delivers AppAuth's
                // response or exception as the result that startAuthLauncher receives.
                startAuthLauncher.launch(
                    AuthorizationManagementActivity.createStartForResultIntent(
                        this,
                        authRequest,
                        authIntent
                    )
                )
            } else {
                val failedIntent = Intent(this, PIDManagementActivity::class.java).apply {
                    putExtra(
                        EXTRA_RESULT_SUCC,
                        true
                    )
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                val completeIntent = Intent(this, PIDManagementActivity::class.java).apply {
                    putExtra(
                        EXTRA_RESULT_SUCC,
                        false
                    )
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(
                    AuthorizationManagementActivity.createStartIntent(
                        this,
                        authRequest,
                        authIntent,
                        PendingIntent.getActivity(this, 0, failedIntent, 0),
                        PendingIntent.getActivity(this, 0, completeIntent, 0)
                    )
                )
            }
            // Set only after a launch, so the flow runs once per activity even across recreation.
            authorizationStarted = true
        }
    }

    override fun onBackPressed() {
        // From the moment a browser result is handled, back presses are ignored, so the activity
        // stays until the token step sets a result.
        if (handleResultFromBrowserStarted) {

        } else {
            super.onBackPressed()
        }
    }

    /**
     * Passes a non-cancelled result with extras to AppAuth. A returned code goes to the token
     * exchange, and a parsed exception cancels with that exception. With neither, it cancels with
     * OTHER. A cancelled or empty result cancels with USER_CANCELED_AUTH_FLOW.
     */
    private fun handleResultFromBrowser(resultOk: Boolean, dataIntent: Intent?) {
        if (resultOk && dataIntent != null && dataIntent.extras != null) {
            handleResultFromBrowserStarted = true
            val resp = AuthorizationResponse.fromIntent(dataIntent)
            val ex = AuthorizationException.fromIntent(dataIntent)

            if (resp != null || ex != null) {
                PinkfongID.updateAfterAuthorization(resp, ex)
            }
            if (resp?.authorizationCode != null) {
                PinkfongID.updateAfterAuthorization(resp, ex)
                exchangeAuthorizationCode(resp)
            } else if (ex != null) {
                PinkfongID.logger.error(
                    "Authorization flow failed: ${ex.message}"
                )
                handleAuthorizationCanceled(ex)
            } else {
                PinkfongID.logger.error(
                    "No authorization state retained - reauthorization required"
                )
                val intent =
                    AuthorizationException.fromTemplate(AuthorizationRequestErrors.OTHER, null)
                        .toIntent()
                handleAuthorizationCanceled(intent)

            }
        } else {
            PinkfongID.logger.debug("Authorization flow canceled by user")
            val intent =
                AuthorizationException.fromTemplate(USER_CANCELED_AUTH_FLOW, null).toIntent()
            handleAuthorizationCanceled(intent)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (!useContracts && requestCode == RC_AUTH) {
            handleResultFromBrowser(resultCode != RESULT_CANCELED, data)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (!useContracts) {
            setIntent(intent)
        }
    }

    /**
     * Writes the request as JSON under the same keys that createStartForResultIntent uses, so
     * extractState reads either source the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(KEY_AUTHORIZATION_STARTED, authorizationStarted)
        outState.putString(KEY_AUTH_REQUEST, authRequest.jsonSerializeString())
        outState.putBoolean(KEY_USE_LOCAL_WEB_BROWSER, useLocalWebBrowser)
    }

    private fun exchangeAuthorizationCode(authorizationResponse: AuthorizationResponse) {
        PinkfongID.logger.debug("Exchanging authorization code")
        // The token request is built by AppAuth from the authorization response and its original
        // request.
        performTokenRequest(
            authorizationResponse.createTokenExchangeRequest()
        ) { response, ex -> handleCodeExchangeResponse(response, ex) }
    }

    private fun performTokenRequest(
        request: TokenRequest,
        callback: AuthorizationService.TokenResponseCallback
    ) {
        // NoClientAuthentication adds no client credentials to the token request.
        val clientAuthentication = NoClientAuthentication.INSTANCE
        PinkfongID.authService.performTokenRequest(request, clientAuthentication, callback)
    }

    private fun handleCodeExchangeResponse(
        tokenResponse: TokenResponse?,
        authException: AuthorizationException?
    ) {
        // The token response is stored first; success is then judged by PinkfongID.isAuthorized().
        // When authorization fails with no exception, the caller receives an OTHER error.
        lifecycleScope.launch {
            updateAfterTokenResponse(tokenResponse, authException)
            if (!PinkfongID.isAuthorized()) {
                PinkfongID.logger.error(
                    "Authorization Code exchange failed" + (authException?.error ?: "")
                )
                val ex =
                    authException ?: AuthorizationException.fromTemplate(
                        AuthorizationRequestErrors.OTHER, null
                    )
                handleAuthorizationCanceled(ex)
            } else {
                handleAuthorizationComplete()
            }
        }
    }

    /**
     * Returns RESULT_OK with the current access token under the access_token extra. It then
     * releases the shared auth service and clears the recorded flow start time. finish only
     * schedules the close, so those later calls still run.
     */
    internal fun handleAuthorizationComplete() {
        val authResponse = Intent()
        authResponse.putExtra("access_token", PinkfongID.authState.accessToken)
        setResult(RESULT_OK, authResponse)
        finish()
        PinkfongID.disposeAuthService()
        PinkfongID.resetAuthStartFlowTime()
    }

    /**
     * Converts the exception into AppAuth's intent form for a RESULT_CANCELED result, and also
     * releases the shared auth service.
     */
    private fun handleAuthorizationCanceled(authException: AuthorizationException) {
        val authResponse = AuthorizationException.fromTemplate(authException, null).toIntent()
        setResult(RESULT_CANCELED, authResponse)
        finish()
        PinkfongID.disposeAuthService()
        PinkfongID.resetAuthStartFlowTime()
    }

    /**
     * The intent is already in AppAuth's exception form; unlike the exception overload, this one
     * leaves the auth service in place.
     */
    private fun handleAuthorizationCanceled(cancelData: Intent) {
        setResult(RESULT_CANCELED, cancelData)
        finish()
        PinkfongID.resetAuthStartFlowTime()
    }

    /**
     * A null bundle, a missing request key (the !! throws inside runCatching) or unparsable JSON
     * all finish the activity without setting a result; both flags default to false when absent.
     */
    private fun extractState(state: Bundle?) {
        if (state == null) {
            PinkfongID.logger.warning("No stored state - unable to handle response")
            finish()
            return
        }

        val authRequestTmp = runCatching {
            val authRequestJson = state.getString(KEY_AUTH_REQUEST)!!
            AuthorizationRequest.jsonDeserialize(authRequestJson)
        }

        if (authRequestTmp.isFailure) {
            finish()
            return
        }

        authRequestTmp.onSuccess {
            authRequest = it
        }

        authorizationStarted = state.getBoolean(KEY_AUTHORIZATION_STARTED, false)
        useLocalWebBrowser = state.getBoolean(KEY_USE_LOCAL_WEB_BROWSER, false)
    }

    companion object {
        private const val RC_AUTH = 100
        private const val EXTRA_RESULT_SUCC = "extrafailed"

        private const val KEY_AUTH_REQUEST = "authRequest"
        private const val KEY_AUTHORIZATION_STARTED = "authStarted"
        private const val KEY_USE_LOCAL_WEB_BROWSER = "useLocalWebBrowser"

        @JvmStatic
        @JvmOverloads
        fun createStartForResultIntent(
            context: Context?,
            authRequest: AuthorizationRequest,
            useLocalWebBrowser: Boolean = false
        ): Intent {
            return Intent(context, PIDManagementActivity::class.java).apply {
                putExtra(KEY_AUTH_REQUEST, authRequest.jsonSerializeString())
                putExtra(KEY_USE_LOCAL_WEB_BROWSER, useLocalWebBrowser)
            }
        }
    }
}
