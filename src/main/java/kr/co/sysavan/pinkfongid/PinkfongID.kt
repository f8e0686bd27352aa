/*
 * Keeps one process-wide OAuth sign-in state on AppAuth and offers login, logout, token refresh,
 * user-info, profile-page and QR device-code login over it. The AuthState sits in an
 * AtomicReference. replaceAuthState persists it as JSON in private preferences. The syncs keep it
 * in line with a refresh token, user ID and email shared with other apps through
 * PIDAuthStateShareProvider. initialize must run first: it stores the config that nearly every
 * member reads, restores the saved state, applies the shared values on the calling thread and then
 * starts the cross-app sync on ioScope. Most public calls have a suspend form and a launch or
 * Async form that runs on ioScope and delivers callbacks on the main dispatcher.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.edit
import com.google.zxing.WriterException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.packageInfo
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceCreator
import net.openid.appauth.GrantTypeValues
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import net.openid.appauth.connectivity.DefaultConnectionBuilder
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

object PinkfongID {
    /**
     * Set by initialize; a read before that throws UninitializedPropertyAccessException, which
     * isInitialized lets callers test for first.
     */
    internal lateinit var pidConfig: PinkfongIDConfig

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still
     * start; work runs on the IO dispatcher, and the Async variants switch to Dispatchers.Main
     * only to deliver their callbacks.
     */
    internal val ioScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    internal val logger: SSLogger = SSLogger.getLogger { }

    /**
     * Volatile because syncFromSharedValueBlock writes it from IO coroutines while any thread may
     * read it; 0 is the fallback when the shared value is absent and the value logout shares.
     */
    @Volatile
    var userID: Long = 0L
        private set

    /**
     * Written next to userID in the same sync; empty when the shared value is absent or after a
     * logout.
     */
    @Volatile
    var userEmail: String = ""
        private set

    /**
     * Snapshot published on userStateFlow; isAuthorized comes from isAuthorized(), so it follows
     * the refresh token, not the access token.
     */
    data class UserState(val isAuthorized: Boolean, val userID: Long, val userEmail: String)
    /**
     * Starts signed out; initialize replaces it before returning, because the blocking
     * shared-value sync ends in emitUserState.
     */
    private val _userStateFlow = MutableStateFlow(UserState(false, 0, ""))
    val userStateFlow = _userStateFlow.asStateFlow()

    /**
     * Compared with the current time in doLoginWithActivityForResult; resetAuthStartFlowTime puts
     * it back to 0, so the next call always falls outside the 2000 ms window.
     */
    internal var authStartFlowTime: Long = 0                    // 로그인 플로우 시작 시각 (중복 실행 방지용)

    /**
     * Cached service built on demand by createAuthServiceAndRequest and released by
     * disposeAuthService; null means the next authService read builds a new one.
     */
    private var _authService : AuthorizationService? = null
    /**
     * initialize fills this only when it is empty; replaceAuthState swaps it and persists the new
     * state in one step.
     */
    private val _authState = AtomicReference<AuthState>()
    /**
     * Serialises fetchAccessToken so two callers do not both send a refresh with the same refresh
     * token; the second waits, and can then find a fresh access token and return it without a
     * request.
     */
    private val mutexFetchAccessToken = Mutex()
    
    /**
     * Every read goes through the synchronized factory, so after each disposeAuthService the
     * service is rebuilt from the current pidConfig.
     */
    internal val authService : AuthorizationService
        get() {
            return createAuthServiceAndRequest()
        }

    /**
     * Members that read this expect initialize to have stored a state first.
     */
    internal val authState : AuthState
        get() {
            return _authState.get()
        }

    // 현재 AuthState 의 refresh token
    val refreshToken : String?
        get() {
            // Null when the state holds no refresh token; isAuthorized treats an empty string the
            // same as null.
            return authState.refreshToken
        }

    /**
     * Lazy, so the app context from SSShared is used only on first access; MODE_PRIVATE keeps the
     * file readable by this app alone.
     */
    private val prefs: SharedPreferences by lazy {
        SSShared.appctx.getSharedPreferences("AuthState", Context.MODE_PRIVATE)
    }

    /**
     * Key for the JSON AuthState in prefs; the three keys after it name entries in the values
     * shared with other apps, not in prefs.
     */
    private const val prefKeyAuthState = "state"
    private const val prefKeyUserId = "USERID"
    private const val prefKeyUserEmail = "EMAIL"
    private const val prefKeyRefreshToken = "REFRESH_TOKEN"

    /**
     * Persists first, then publishes, and returns the same object so callers can chain; it writes
     * neither the shared values nor userStateFlow.
     */
    internal fun replaceAuthState(state: AuthState): AuthState {
        // The androidx edit helper uses apply unless commit is requested, so the disk write is
        // asynchronous while the in-memory preferences change at once.
        prefs.edit {
            putString(prefKeyAuthState, state.jsonSerializeString())
        }
        _authState.set(state)
        return state
    }

    internal fun isInitialized(): Boolean {
        // Checks the lateinit config without the exception an early read would throw.
        return this@PinkfongID::pidConfig.isInitialized
    }

    /**
     * PinkfongID를 초기화합니다.
     *
     * 주의: 내부에서 runBlocking 으로 동기화 작업을 수행하므로 호출한 스레드가 블록됩니다.
     */
    fun initialize(config: PinkfongIDConfig) {
        // Set first because the fallback AuthState and both syncs below read it, and the disposed
        // service is rebuilt from it on next use.
        pidConfig = config
        // Drops any service built from an earlier config, so a repeated initialize picks up the
        // new browser matcher and browser choice.
        disposeAuthService()

        // 저장된 AuthState 복원
        if (_authState.get() == null) {
            // Restoring happens only while no state is held, so a later initialize keeps the live
            // state; a missing key gives null and leads to a fresh state.
            val serializedState = prefs.getString(prefKeyAuthState, null)
            val r = runCatching {
                if (serializedState != null) {
                    AuthState.jsonDeserialize(serializedState)
                } else null
            }
            // The lambda runs only when deserialisation threw; a corrupt string is logged and
            // becomes null, so the fresh-state fallback below takes over.
            val existingState = r.getOrElse {
                if (r.isFailure) {
                    logger.warning("Failed to deserialize stored auth state - discarding")
                }
                null
            }
            // A state built from the endpoints alone carries no tokens, so isAuthorized stays
            // false until a sync or login supplies a refresh token.
            _authState.set(existingState ?: AuthState(pidConfig.authConfig))
        }

        // 이 부분은 반환 전에 동기적으로 실행됩니다.
        runBlocking {
            // Blocks until the local shared values are applied, so userID, userEmail, the
            // AuthState and userStateFlow are current when initialize returns.
            initializeSync()
        }
        // 나머지는 IO 스코프에서 비동기로 실행
        ioScope.launch {
            // The cross-app sync can depend on other apps, so it runs on ioScope and initialize
            // does not wait for it.
            initializeAsync()
        }
    }

    /**
     * Returns at once; loginBody runs on ioScope. The next three entry points follow the same
     * pattern with their own body functions.
     */
    fun login(act: Activity, reqcode: Int) {
        ioScope.launch {
            loginBody(act, reqcode)
        }
    }

    fun signup(act: Activity, reqcode: Int) {
        ioScope.launch {
            signupBody(act, reqcode)
        }
    }

    fun loginWithLocalWebBrowser(act: Activity, reqcode: Int) {
        ioScope.launch {
            loginWithLocalWebBrowserBody(act, reqcode)
        }
    }

    fun signupWithLocalWebBrowser(act: Activity, reqcode: Int) {
        ioScope.launch {
            signupWithLocalWebBrowserBody(act, reqcode)
        }
    }

    /**
     * Clears the 2000 ms duplicate guard so the next login or signup can open a window
     * immediately.
     */
    internal fun resetAuthStartFlowTime() {
        authStartFlowTime = 0L
    }

    /**
     * Builds an authorization-code request from pidConfig with app info, UTM values and, for
     * signup, a go_signup flag as extra parameters, then wraps it in PIDManagementActivity's start
     * intent.
     */
    internal fun getIntentToLoginWithActivityForResult(isSignup:Boolean, useLocalWebBrowser: Boolean = false) : Intent {
        val authRequest = AuthorizationRequest
            .Builder(
                pidConfig.authConfig,
                pidConfig.clientId,
                ResponseTypeValues.CODE,
                pidConfig.redirectUri
            ).run {
                // Later putAll calls overwrite equal keys, so a UTM key matching an app-info key
                // would take the UTM value.
                val m = mutableMapOf<String, String>()
                m.putAll(getAppInfoToParameters())
                m.putAll(getUTMInfoToParameters())
                // Login sends no go_signup parameter at all rather than false.
                if (isSignup) m.put("go_signup", "true")
                setAdditionalParameters(m)
            }.build()
        return PIDManagementActivity.createStartForResultIntent(SSShared.appctx, authRequest, useLocalWebBrowser)
    }

    /**
     * Calls at 10000 ms and 11500 ms: the second sees 1500 < 2000 and returns silently; a call at
     * 12000 ms sees 2000 and proceeds.
     */
    internal fun doLoginWithActivityForResult(act:Activity, isSignup: Boolean, reqcode: Int, useLocalWebBrowser: Boolean = false) {
        // 2초 이내의 중복 호출은 무시하여 로그인 창이 동시에 두 개 열리지 않도록 함
        if (System.currentTimeMillis() - authStartFlowTime < 2000) return

        // marking timestamp
        authStartFlowTime = System.currentTimeMillis()

        // The timestamp is stored before the intent is built, so even if building or starting
        // fails, new attempts are ignored for 2000 ms unless resetAuthStartFlowTime is called.
        val intent = getIntentToLoginWithActivityForResult(isSignup, useLocalWebBrowser)
        // The outcome comes back to act.onActivityResult under reqcode, where
        // LoginResult.fromOnActivityResult can read it.
        act.startActivityForResult(intent, reqcode)
    }

    /**
     * Result of a login or signup activity; isAuthCancelled is true only when the mapped error is
     * PinkfongIDError.AuthCancelled.
     */
    class LoginResult(isSuccess: Boolean, error: PinkfongIDError?, val accessToken: String?) : PinkfongIDResult(isSuccess, error) {
        val isAuthCancelled: Boolean = error is PinkfongIDError.AuthCancelled

        companion object {
            fun fromOnActivityResult(resultCode: Int, data: Intent?): LoginResult {
                // Any code but RESULT_CANCELED counts as success, custom codes included; a
                // cancelled result still carries the error from data, and no data gives neither
                // error nor token.
                val isSuccess = resultCode != Activity.RESULT_CANCELED
                if (data != null) {
                    // AppAuth's fromIntent returns null when the intent holds no exception extra,
                    // so in that case error is null.
                    val error = AuthorizationException.fromIntent(data)?.let { PinkfongIDError.from(it) }
                    val accessToken = data.getStringExtra("access_token")
                    return LoginResult(isSuccess, error, accessToken)
                }
                return LoginResult(isSuccess, null, null)
            }
        }
    }

    /**
     * After this the next authService read builds a fresh service; the old instance should not be
     * used again.
     */
    internal fun disposeAuthService() {
        _authService?.dispose()
        _authService = null
    }

    /**
     * Synchronized so two threads reading authService together share one instance instead of each
     * building one.
     */
    @Synchronized
    private fun createAuthServiceAndRequest(): AuthorizationService {
        _authService?.let {
            return it
        }

        val authService = AppAuthConfiguration.Builder()
            .setBrowserMatcher(pidConfig.browserMatcher)
            .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
            .run {
                // 내부 전용 로컬 브라우저 사용 여부에 따라 분기
                if (pidConfig.useLocalWebBrowser) {
                    // pidConfig.useLocalWebBrowser is read only while building, so a change takes
                    // effect after initialize or disposeAuthService.
                    AuthorizationServiceCreator.newAuthorizationServiceWithLocalBrowser(SSShared.appctx, build())
                } else {
                    AuthorizationServiceCreator.newAuthorizationService(SSShared.appctx, build())
                }
            }
        _authService = authService
        return authService
    }

    /**
     * Authorised means a non-empty refresh token is held; an expired or missing access token does
     * not change the answer, since fetchAccessToken can renew it.
     */
    fun isAuthorized(): Boolean {
        val token = authState.refreshToken
        return token != null && token.isNotEmpty()
    }

    /**
     * Returns at once; syncWithOtherApps runs on ioScope.
     */
    fun sync() {
        ioScope.launch {
            syncBody()
        }
    }

    /**
     * Runs syncWithOtherAppsBlock on the IO dispatcher, so the main thread can call it.
     */
    suspend fun syncWithOtherApps() {
        withContext(Dispatchers.IO) {
            syncWithOtherAppsBlock()
        }
    }

    /**
     * Only re-reads values already shared locally, which is why initialize can run it under
     * runBlocking.
     */
    internal suspend fun syncFromSharedValue() {
        withContext(Dispatchers.IO) {
            syncFromSharedValueBlock()
        }
    }

    private suspend fun syncBody() = syncWithOtherApps()

    /** Local only: runs under runBlocking on the caller's thread, so it waits on no other app. */
    private suspend fun initializeSync() = syncFromSharedValue()

    private suspend fun initializeAsync() = syncWithOtherApps()

    /** Another app wrote our shared values. */
    internal suspend fun onSharedValuesChanged() = syncFromSharedValue()

    /**
     * Loads the shared values (REFRESH_TOKEN, "" when logged out; USERID; EMAIL) into this object.
     */
    private fun syncFromSharedValueBlock() {
        // Null and empty are folded to the same value before comparing, so an empty shared token
        // and a state with no token count as equal and cause no rewrite. Shared "abc" against a
        // local null: "abc" differs from "", so the state is rebuilt from "abc".
        val values = PIDAuthStateShareProvider.getSharedValues()
        val sharedRefreshToken = values.getAsString(prefKeyRefreshToken) ?: ""
        if (sharedRefreshToken != (authState.refreshToken ?: "")) {
            // An empty shared token yields a token-less state, so a logout written by another app
            // signs this one out as well.
            replaceAuthState(createAuthState(sharedRefreshToken))
        }
        // User fields are copied even when the token did not change; absent values become 0 and an
        // empty string.
        userID = values.getAsLong(prefKeyUserId) ?: 0L
        userEmail = values.getAsString(prefKeyUserEmail) ?: ""
        // Emitted after every sync; StateFlow drops the value when it equals the current
        // UserState.
        emitUserState()
    }

    /**
     * Clears the shared token and user fields, syncs, and then, when callApi is set, calls the
     * logout endpoint with a token obtained before the clearing.
     */
    suspend fun logout(callApi: Boolean = true) {
        // Fetched before clearing, because once the state loses its refresh token fetchAccessToken
        // cannot renew an expired access token. A failed fetch gives an empty token, and the
        // server call is skipped.
        val accessToken = if (callApi) {
            fetchAccessToken().accessToken
        } else ""
        // Captured now because the sync below can replace the state with one that has no refresh
        // token.
        val refreshToken = refreshToken

        // 공유 값을 먼저 비운 뒤 다른 앱과 동기화
        val v = PIDAuthStateShareProvider.getSharedValues()
        v.put(prefKeyRefreshToken, "")
        v.put(prefKeyUserId, 0L)
        v.put(prefKeyUserEmail, "")
        PIDAuthStateShareProvider.setSharedValue(v, true)

        syncWithOtherApps()

        if (callApi) {
            // No access token means no bearer header, so the local logout stands alone.
            if (accessToken.isEmpty()) {
                return
            }
            try {
                val builder = FormBody.Builder()

                // client_id and the refresh token captured above go in the form body with app
                // info; an absent refresh token is sent as an empty value.
                mutableMapOf(
                    "client_id" to pidConfig.clientId,
                    "refresh_token" to (refreshToken ?: ""),
                ).also {
                    it.putAll(getAppInfoToParameters())
                }.forEach {
                    builder.add(it.key, it.value)
                }

                val request = Request.Builder()
                    .url(pidConfig.logoutEndpointUri.toString())
                    .addHeader("Authorization", "Bearer $accessToken")
                    .post(builder.build())
                    .build()
                // Any exception from the call or the body read is logged and swallowed; the local
                // and shared logout has already happened by then.
                val res = SSShared.okhttp3Client.newCall(request).awaitSuccessfulOnly()
                logger.debug(res.body!!.string())
            } catch (e: Throwable) {
                logger.error("", e)
            }
        }
    }

    interface LogoutAsyncCallBack {
        fun onLogoutAsyncComplete()
    }

    /**
     * The callback runs on Dispatchers.Main once logout returns; errors of the server call are
     * caught inside logout and do not stop it.
     */
    private suspend fun logoutAsyncBody(callApi: Boolean, callback: LogoutAsyncCallBack) {
        logout(callApi)
        withContext(Dispatchers.Main) { callback.onLogoutAsyncComplete() }
    }

    fun logoutAsync(callApi: Boolean = true, callback: LogoutAsyncCallBack) {
        ioScope.launch {
            logoutAsyncBody(callApi, callback)
        }
    }

    /**
     * 이 Map은 요청 시 옵션으로 전달됩니다.
     *
     * 파라미터명
     * app_bundle_or_pkg : 패키지명
     * app_version : 앱 버전
     */
    private fun getAppInfoToParameters(): Map<String, String> {
        // A null package name or versionName becomes an empty value, so the map always has both
        // keys.
        val context = SSShared.appctx

        val appPackageName = context.packageName
        val appVersion = SSShared.appctx.packageInfo.versionName

        return mapOf(
            "app_bundle_or_pkg" to (appPackageName ?: ""),
            "app_version" to (appVersion ?: "")
        )
    }

    /**
     * Both UTM values come from Utils, keyed by this app's package name.
     */
    private fun getUTMInfoToParameters(): Map<String, String> {
        val context = SSShared.appctx

        val appPackageName = context.packageName

        return mapOf(
            "utm_source" to Utils.getUTMSource(appPackageName),
            "utm_medium" to Utils.getUTMMedium(appPackageName)
        )
    }

    /**
     * Reads the fields and the refresh token at call time, so userID, userEmail and the AuthState
     * must be updated before calling it.
     */
    internal fun emitUserState() {
        _userStateFlow.value = UserState(
            userID = userID,
            isAuthorized = isAuthorized(),
            userEmail = userEmail
        )
    }

    /**
     * Updates the live AuthState in place and persists it, so the reference stays the same object;
     * AppAuth's update records ex when it is non-null.
     */
    internal fun updateAfterAuthorization(response: AuthorizationResponse?, ex: AuthorizationException?): AuthState {
        return authState.let {
            it.update(response, ex)
            replaceAuthState(it)
        }
    }

    /**
     *  주어진 리프레시 토큰으로 AuthState 를 생성한다
     */
    internal fun createAuthState(refreshToken: String): AuthState {
        // Holds only the refresh token, set through a synthetic refresh-grant TokenResponse; this
        // object's isAuthorized turns true, and since AppAuth reports needsTokenRefresh when no
        // access token is held, the first fetchAccessToken refreshes. An empty string leaves a
        // bare state.
        return AuthState(pidConfig.authConfig).apply {
            if (refreshToken.isNotEmpty()) {
                update(
                    TokenResponse.Builder(
                        TokenRequest.Builder(
                            pidConfig.authConfig,
                            pidConfig.clientId
                        )
                            .setGrantType(GrantTypeValues.REFRESH_TOKEN)
                            .setRefreshToken(refreshToken)
                            .build()
                    )
                        .setRefreshToken(refreshToken)
                        .setTokenType("Bearer")
                        .build(),
                    null
                )
            }
        }
    }
        
    fun interface FetchAccessTokenAsyncCallback {
        fun onFetchAccessTokenAsyncComplete(result: FetchAccessTokenResult)
    }

    /**
     * isSuccess follows a non-empty token, so the error constructor always gives a failure, and so
     * would the token constructor with an empty string.
     */
    class FetchAccessTokenResult private constructor(val accessToken: String, error: PinkfongIDError?) :
        PinkfongIDResult(accessToken.isNotEmpty(), error) {
        constructor(accessToken: String) : this(accessToken, null)
        constructor(error: PinkfongIDError) : this("", error)

        @get:Throws(PinkfongIDError::class)
        val accessTokenOrThrow: String
            get() {
                // The stored error is thrown first; with no error, an empty token fails the check
                // with IllegalStateException.
                error?.let { throw it }
                check(accessToken.isNotEmpty())
                return accessToken
            }
    }

    /**
     * [fetchAccessToken] 을 비동기로 실행하고 결과를 [callback] 으로 전달합니다.
     */
    fun fetchAccessTokenAsync(
        forceChangeAccessToken: Boolean = false,
        refreshTokenAdditionalParams: Map<String, String>? = null,
        callback: FetchAccessTokenAsyncCallback
    ) {
        ioScope.launch {
            fetchAccessTokenAsyncBody(forceChangeAccessToken, refreshTokenAdditionalParams, callback)
        }
    }

    private suspend fun fetchAccessTokenAsyncBody(
        forceChangeAccessToken: Boolean,
        refreshTokenAdditionalParams: Map<String, String>?,
        callback: FetchAccessTokenAsyncCallback
    ) {
        val result = fetchAccessToken(forceChangeAccessToken, refreshTokenAdditionalParams)
        // The callback always runs on the main thread and gets a failed result, not an exception,
        // when the refresh fails.
        withContext(Dispatchers.Main) { callback.onFetchAccessTokenAsyncComplete(result) }
    }

    /**
     * access token 을 반환합니다.
     *
     * 갱신이 필요하거나 [forceChangeAccessToken] 이 true 이면 refresh token 으로 새 토큰을 요청합니다.
     * 동시 갱신을 막기 위해 mutex 안에서 처리되며, 실패 시 에러 정보를 담은 결과를 반환합니다.
     */
    suspend fun fetchAccessToken(
        forceChangeAccessToken: Boolean = false,
        refreshTokenAdditionalParams: Map<String, String>? = null
    ): FetchAccessTokenResult {
        return try {
            mutexFetchAccessToken.withLock {
                // The cached token is used only when no refresh is forced and AppAuth says none is
                // needed; a null token falls through to a refresh.
                if (!forceChangeAccessToken && !authState.needsTokenRefresh) {
                    authState.accessToken?.let {
                        // Leaves fetchAccessToken from inside withLock; the mutex is still
                        // released, as withLock unlocks in a finally block.
                        return@fetchAccessToken FetchAccessTokenResult(it)
                    }
                }
                // Without a refresh token this throws CLIENT_ERROR, which the catch below turns
                // into a failed result, so callers never see the exception.
                refreshToken ?: throw AuthorizationException.fromTemplate(
                    AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR,
                    IllegalStateException("No refresh token available and token have expired")
                )

                // pid 공용
                val additionalParametersBuilder = mutableMapOf<String, String>().apply {
                    // App info goes in first, so caller parameters with the same key replace it.
                    putAll(getAppInfoToParameters())

                    // 호출자가 지정한 추가 파라미터
                    refreshTokenAdditionalParams?.let {
                        putAll(it)
                    }
                }

                val refreshRequest = TokenRequest.Builder(
                    pidConfig.authConfig,
                    pidConfig.clientId
                )
                    .setGrantType(GrantTypeValues.REFRESH_TOKEN)
                    .setRefreshToken(refreshToken)

                    .setAdditionalParameters(additionalParametersBuilder)
                    .build()

                // Bridges AppAuth's callback to the coroutine; suspendCoroutine waits for the
                // callback and has no timeout or cancellation hook of its own.
                val (response, ex) = suspendCoroutine<Pair<TokenResponse?, AuthorizationException?>> { continuation ->
                    authService.performTokenRequest(refreshRequest) { response, ex ->
                        continuation.resume(Pair(response, ex))
                    }
                }
                // The response and error are handed on before the throw, so this step also runs
                // for failed refreshes.
                updateAfterTokenResponse(response, ex)

                ex?.let {
                    throw it
                }

                // A missing token makes !! throw, and the catch below turns that into a failed
                // result.
                val accessToken = authState.accessToken!!
                FetchAccessTokenResult(accessToken)
            }
        } catch (e: Throwable) {
            // Every Throwable, including cancellation of the calling coroutine, is mapped through
            // PinkfongIDError.from into a result.
            FetchAccessTokenResult(PinkfongIDError.from(e))
        }
    }

    /**
     * 사용자에게 핑크퐁 아이디 프로필 페이지를 보여주기 위한 Intent를 반환한다.
     * 토큰이 없으면 실패 액티비티 Intent를 반환한다.
     */
    internal fun getShowProfilePageIntent(accessToken:String?, useLocalWebBrowser: Boolean = false) : Intent {
        // The access token travels as a query parameter of the profile URL with client_id, app
        // info and UTM values; without a token the caller gets an intent for
        // Utils.TempFailAcitivty instead.
        return if (!accessToken.isNullOrEmpty()) {
            val parameters = mutableMapOf<String, String>().apply {
                put("token", accessToken)
                put("client_id", pidConfig.clientId)
                putAll(getAppInfoToParameters())
                putAll(getUTMInfoToParameters())
            }

            val profileUri =
                pidConfig.profilePageEndpointUri.buildUpon().run {
                    for (parameter in parameters) {
                        appendQueryParameter(parameter.key, parameter.value)
                    }
                    build()
                }

            // 내부 전용 로컬 브라우저와 커스텀탭을 분기하기 위한 로직
            if (useLocalWebBrowser) {
                Intent(SSShared.appctx, PIDLocalWebBrowser::class.java).apply {
                    data = profileUri
                }
            } else {
                // 커스텀탭 지원 여부에 따라 브라우저 Intent 생성
                authService.createCustomTabsIntentBuilder(profileUri).run {
                    setShowTitle(true)
                    setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    build()
                }.let { customTabsIntent ->
                    val browser = authService.browserDescriptor
                    val intent = if (browser.useCustomTab) {
                        customTabsIntent.intent
                    } else {
                        Intent(Intent.ACTION_VIEW)
                    }
                    intent.apply {
                        // Pins the intent to the browser the matcher chose, so the system shows no
                        // chooser.
                        setPackage(browser.packageName)
                        setData(profileUri)
                    }
                }
            }
        } else {
            Intent(SSShared.appctx, Utils.TempFailAcitivty::class.java)
        }
    }

    fun showProfilePage(act: Activity, reqcode: Int) {
        ioScope.launch {
            showProfilePageBody(act, reqcode)
        }
    }

    fun showProfilePageWithLocalWebBrowser(act: Activity, reqcode: Int) {
        ioScope.launch {
            showProfilePageWithLocalWebBrowserBody(act, reqcode)
        }
    }

    /**
     * Success means no error; rawJson is the unparsed user-info body.
     */
    class FetchUserInfoResult private constructor(val rawJson: String?, error: PinkfongIDError?) : PinkfongIDResult(error == null, error) {
        constructor(rawJson: String) : this(rawJson, null)
        constructor(error: PinkfongIDError) : this(null, error)
    }

    suspend fun fetchUserInfo(): FetchUserInfoResult {
        return try {
            // A token failure throws from accessTokenOrThrow and ends as a failed result, just
            // like a network or HTTP error.
            val accessToken = fetchAccessToken().accessTokenOrThrow
            val request = Request.Builder()
                .url(pidConfig.userInfoEndpointUri.toString())
                .addHeader("Authorization", "Bearer $accessToken")
                .get()
                .build()
            val res = SSShared.okhttp3Client.newCall(request).awaitSuccessfulOnly()
            // The body can be read only once, so it is kept in a variable; the debug log holds the
            // whole user-info response.
            val bodyString = res.body!!.string()
            logger.debug(bodyString)
            FetchUserInfoResult(bodyString)
        } catch (e: Throwable) {
            logger.error("", e)
            FetchUserInfoResult(PinkfongIDError.from(e))
        }
    }

    interface FetchUserInfoAsyncCallback {
        fun onFetchUserInfoAsyncComplete(result: FetchUserInfoResult)
    }

    private suspend fun fetchUserInfoAsyncBody(callback: FetchUserInfoAsyncCallback) {
        val result = fetchUserInfo()
        withContext(Dispatchers.Main) { callback.onFetchUserInfoAsyncComplete(result) }
    }

    fun fetchUserInfoAsync(callback: FetchUserInfoAsyncCallback) {
        ioScope.launch {
            fetchUserInfoAsyncBody(callback)
        }
    }

    // =========================================================================
    // OAuth 2.0 Device Authorization Grant (QR 로그인)
    // =========================================================================

    data class QRLoginInfo(
        val deviceCode: String,
        val deviceSecret: String,
        val userCode: String,
        val verificationUri: String,
        val verificationUriComplete: String,
        val expiresIn: Int,
        val interval: Int,
    )

    /**
     * APPROVED is the only status whose QRLoginResult counts as success.
     */
    enum class QRLoginStatus { APPROVED, DENIED, EXPIRED, ERROR }

    /**
     * Only the success constructor sets info, so a failed result always has null info.
     */
    class QRLoginRegisterResult : PinkfongIDResult {
        val info: QRLoginInfo?
        constructor(info: QRLoginInfo) : super(true, null) { this.info = info }
        constructor(error: PinkfongIDError) : super(false, error) { this.info = null }
    }

    /**
     * Success comes from the status, not from accessToken, so an approval with no token available
     * still succeeds.
     */
    class QRLoginResult(
        val status: QRLoginStatus,
        val accessToken: String?,
        error: PinkfongIDError?,
    ) : PinkfongIDResult(status == QRLoginStatus.APPROVED, error)

    interface QRLoginRegisterAsyncCallback {
        fun onComplete(result: QRLoginRegisterResult)
    }

    interface QRLoginAsyncCallback {
        fun onComplete(result: QRLoginResult)
    }

    /**
     * Fallbacks for a register response with no expires_in or interval.
     */
    private const val DEFAULT_QR_EXPIRES_IN_SECONDS = 300
    private const val DEFAULT_QR_POLL_INTERVAL_SECONDS = 5
    private const val DEBUG_QR_EXPIRES_IN_SECONDS = 60

    /**
     * Leaves the URL unchanged when the source is blank or the URL already has utm_source, so a
     * source set by the server wins; a URL ending in ?c=1 with source tv gains &utm_source=tv.
     */
    private fun withUtmSource(url: String, utmSource: String): String {
        if (utmSource.isBlank()) return url
        val uri = Uri.parse(url)
        if (uri.getQueryParameter("utm_source") != null) return url
        return uri.buildUpon().appendQueryParameter("utm_source", utmSource).build().toString()
    }

    /**
     * QR 로그인용 장치 등록 요청.
     *
     * Content-Type: application/x-www-form-urlencoded
     * 본문: client_id + app_bundle_or_pkg + app_version + utm_source + utm_medium (form fields)
     *
     * 사용자에게 띄울 QR 의 컨텐츠는 응답의 [QRLoginInfo.verificationUriComplete].
     * 위 URI 에 utm_source 가 없으면 [PinkfongIDConfig.deviceConnectUtmSource] 가 추가됨.
     */
    suspend fun registerQRLogin(): QRLoginRegisterResult {
        return try {
            val formBuilder = FormBody.Builder()
            val params = mutableMapOf<String, String>().apply {
                put("client_id", pidConfig.clientId)
                putAll(getAppInfoToParameters())
                putAll(getUTMInfoToParameters())  // utm_source, utm_medium
            }
            for ((k, v) in params) formBuilder.add(k, v)
            val request = Request.Builder()
                .url(pidConfig.deviceConnectRegisterEndpointUri.toString())
                .post(formBuilder.build())
                .build()
            val res = SSShared.okhttp3Client.newCall(request).awaitSuccessfulOnly()
            val body = res.body!!.string()
            // device_code, device_secret and verification_uri_complete are required: getString
            // throws when one is missing, which makes the whole call a failure. The other fields
            // fall back through optString and optInt.
            val json = JSONObject(body)
            // device_secret 은 로그에 남기지 않음
            logger.debug("QR register: ${JSONObject(body).apply { remove("device_secret") }}")
            val rawVerificationUriComplete = json.getString("verification_uri_complete")
            QRLoginInfo(
                deviceCode = json.getString("device_code"),
                deviceSecret = json.getString("device_secret"),
                userCode = json.optString("user_code"),
                verificationUri = json.optString("verification_uri"),
                verificationUriComplete = withUtmSource(rawVerificationUriComplete, pidConfig.deviceConnectUtmSource),
                expiresIn = json.optInt("expires_in", DEFAULT_QR_EXPIRES_IN_SECONDS),
                interval = json.optInt("interval", DEFAULT_QR_POLL_INTERVAL_SECONDS),
            ).let { QRLoginRegisterResult(it) }
        } catch (e: Throwable) {
            logger.error("registerQRLogin failed", e)
            QRLoginRegisterResult(PinkfongIDError.from(e))
        }
    }

    /**
     * 폴링용 raw 응답. HTTP 4xx (authorization_pending 등) 도 body JSON 을 그대로 반환한다.
     */
    private suspend fun requestQRLoginToken(deviceCode: String, deviceSecret: String): JSONObject =
        withContext(Dispatchers.IO) {
            val formBuilder = FormBody.Builder()
            val params = mutableMapOf<String, String>().apply {
                put("client_id", pidConfig.clientId)
                put("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
                put("device_code", deviceCode)
                put("device_secret", deviceSecret)
            }
            for ((k, v) in params) formBuilder.add(k, v)
            val request = Request.Builder()
                .url(pidConfig.deviceConnectTokenEndpointUri.toString())
                .post(formBuilder.build())
                .build()
            // execute is used directly, so error responses still yield their JSON for the poll
            // loop; an IOException from the call reaches the loop's retry.
            val res = SSShared.okhttp3Client.newCall(request).execute()
            // A null body becomes an empty object, which reads as an empty status and keeps
            // polling; a body that is not JSON throws JSONException, which the loop treats as
            // terminal.
            val body = res.body?.string() ?: "{}"
            JSONObject(body)
        }

    /**
     * 토큰 교환 폴링 루프. 만료/거부/에러/승인 시 즉시 반환한다.
     * 승인 시 토큰으로 AuthState 를 갱신한 후 [QRLoginStatus.APPROVED] 를 반환한다.
     */
    suspend fun pollQRLogin(info: QRLoginInfo): QRLoginResult =
        pollQRLogin(
            deviceCode = info.deviceCode,
            deviceSecret = info.deviceSecret,
            expiresIn = info.expiresIn,
            interval = info.interval,
        )

    suspend fun pollQRLogin(
        deviceCode: String,
        deviceSecret: String,
        expiresIn: Int,
        interval: Int,
    ): QRLoginResult {
        // expiresIn 300 gives a deadline of now plus 300000 ms.
        val deadline = System.currentTimeMillis() + expiresIn * 1000L
        // A non-positive interval falls back to 5 seconds.
        var delaySec = if (interval > 0) interval else 5
        while (System.currentTimeMillis() < deadline) {
            // Each round waits first, so with expiresIn 300 and interval 5 about 60 requests go
            // out, fewer after slow_down.
            delay(delaySec * 1000L)
            val json = try {
                requestQRLoginToken(deviceCode, deviceSecret)
            } catch (e: java.io.IOException) {
                logger.warning("QR token poll network error (${e::class.java.simpleName}), retry")
                // A network error skips the round but keeps the deadline, so a long outage ends as
                // EXPIRED.
                continue
            } catch (e: Throwable) {
                logger.error("QR token poll failed", e)
                // Any other failure, JSONException and cancellation included, ends polling with
                // ERROR.
                return QRLoginResult(QRLoginStatus.ERROR, null, PinkfongIDError.from(e))
            }

            // status 는 top-level "status" 또는 "error" 필드로 들어옴. 토큰은 "token" 객체가
            // 있으면 그 안에서, 없으면 최상위에서 읽는다.
            val status = json.optString("status").ifEmpty { json.optString("error") }
            val tokenObj = json.optJSONObject("token") ?: json
            val accessToken = tokenObj.optString("access_token")
            // A code at top level is preferred to one inside the token object.
            val authorizationCode = json.optString("code").ifEmpty { tokenObj.optString("code") }
            // An access token or code wins over any status; a status in qrApprovedStatuses with
            // neither also goes to applyQRLogin.
            if (accessToken.isNotEmpty() || authorizationCode.isNotEmpty() || status in qrApprovedStatuses) {
                return applyQRLogin(tokenObj, accessToken, authorizationCode)
            }
            // An empty status counts as pending. slow_down adds 5 seconds to every later wait,
            // cumulatively: 5 becomes 10, then 15. Denied and expired statuses map to their own
            // results, and any other status ends polling with ERROR.
            when (status) {
                "authorization_pending", "" -> { /* keep polling */ }
                "slow_down" -> delaySec += 5
                "denied", "access_denied", "rejected" -> return QRLoginResult(
                    QRLoginStatus.DENIED, null,
                    PinkfongIDError.from(IllegalStateException("qr login denied: $status")),
                )
                "expired", "expired_token" -> return QRLoginResult(
                    QRLoginStatus.EXPIRED, null,
                    PinkfongIDError.from(IllegalStateException("qr login expired")),
                )
                else -> {
                    logger.error("QR token poll terminated by status: $status")
                    return QRLoginResult(
                        QRLoginStatus.ERROR, null,
                        PinkfongIDError.from(IllegalStateException("qr login error: $status")),
                    )
                }
            }
        }
        // Reached only when the deadline passes during pending, slowed or network-error rounds.
        logger.error("QR login polling expired")
        return QRLoginResult(
            QRLoginStatus.EXPIRED, null,
            PinkfongIDError.from(IllegalStateException("qr login expired")),
        )
    }

    private suspend fun applyQRLogin(
        tokenObj: JSONObject,
        accessToken: String,
        authorizationCode: String,
    ): QRLoginResult {
        try {
            // A code is exchanged only when no access token came back. Otherwise the tokens in the
            // response are stored directly through a locally built refresh-grant TokenResponse,
            // which AppAuth refuses without a refresh_token: the login then stays as it was and
            // the result is ERROR. A status-only approval carries nothing to store and is
            // approved as it stands.
            if (accessToken.isEmpty() && authorizationCode.isEmpty()) {
                return QRLoginResult(QRLoginStatus.APPROVED, authState.accessToken, null)
            } else if (accessToken.isEmpty()) {
                exchangeAuthorizationCode(authorizationCode)
            } else {
                // optString yields an empty string for a missing refresh_token, and that empty
                // value is what goes into the request and the response.
                val refreshToken = tokenObj.optString("refresh_token")
                // Defaults to Bearer when absent or empty.
                val tokenType = tokenObj.optString("token_type").ifEmpty { "Bearer" }
                val idToken = tokenObj.optString("id_token").takeIf { it.isNotEmpty() }
                // 0 means unknown; resolveAccessTokenExpiration then tries the JWT exp claim.
                val expiresInSec = tokenObj.optLong("expires_in", 0L)
                val tokenRequest = TokenRequest.Builder(
                    pidConfig.authConfig, pidConfig.clientId,
                ).setGrantType(GrantTypeValues.REFRESH_TOKEN).setRefreshToken(refreshToken).build()
                val tokenResponseBuilder = TokenResponse.Builder(tokenRequest)
                    .setAccessToken(accessToken)
                    .setRefreshToken(refreshToken)
                    .setTokenType(tokenType)
                // If no expiry is found, the response gets none.
                resolveAccessTokenExpiration(accessToken, expiresInSec)?.let {
                    tokenResponseBuilder.setAccessTokenExpirationTime(it)
                }
                if (!idToken.isNullOrEmpty()) tokenResponseBuilder.setIdToken(idToken)
                val tokenResponse = tokenResponseBuilder.build()
                updateAfterTokenResponse(tokenResponse, null)
            }
            // Checked on the live state, so it reflects whatever the code exchange or the stored
            // response left behind.
            if (!isAuthorized()) {
                return QRLoginResult(
                    QRLoginStatus.ERROR,
                    null,
                    PinkfongIDError.from(IllegalStateException("qr login failed: not authorized")),
                )
            }
            return QRLoginResult(QRLoginStatus.APPROVED, authState.accessToken, null)
        } catch (e: Throwable) {
            // Any throw, a failed code exchange included, becomes ERROR with the mapped error.
            logger.error("applyQRLogin failed", e)
            return QRLoginResult(QRLoginStatus.ERROR, null, PinkfongIDError.from(e))
        }
    }

    /**
     * Exchanges the code with the configured redirect URI and app info, waits for AppAuth's
     * callback, hands the outcome to updateAfterTokenResponse and rethrows the error so
     * applyQRLogin reports ERROR.
     */
    private suspend fun exchangeAuthorizationCode(authorizationCode: String) {
        val tokenRequest = TokenRequest.Builder(pidConfig.authConfig, pidConfig.clientId)
            .setGrantType(GrantTypeValues.AUTHORIZATION_CODE)
            .setAuthorizationCode(authorizationCode)
            .setRedirectUri(pidConfig.redirectUri)
            .setAdditionalParameters(getAppInfoToParameters())
            .build()
        val (response, ex) = suspendCoroutine<Pair<TokenResponse?, AuthorizationException?>> { continuation ->
            authService.performTokenRequest(tokenRequest) { response, error ->
                continuation.resume(Pair(response, error))
            }
        }
        updateAfterTokenResponse(response, ex)
        ex?.let { throw it }
    }

    /**
     * expires_in 3600 at time T gives T + 3600000 ms. Otherwise the second dot-separated section
     * of the token is parsed for exp in seconds: exp 2000 gives 2000000 ms. A parse failure,
     * missing section or missing exp returns null.
     */
    private fun resolveAccessTokenExpiration(accessToken: String, expiresInSec: Long): Long? {
        if (expiresInSec > 0L) {
            return System.currentTimeMillis() + expiresInSec * 1000L
        }
        return runCatching {
            val sections = accessToken.split('.')
            val payload = if (sections.size > 1) Utils.parseJwtSection(sections[1]) else null
            val exp = payload?.optLong("exp", 0L) ?: 0L
            if (exp > 0L) exp * 1000L else null
        }.getOrNull()
    }

    /**
     * Returns at once; the body runs on ioScope.
     */
    fun registerQRLoginAsync(callback: QRLoginRegisterAsyncCallback) {
        ioScope.launch { registerQRLoginAsyncBody(callback) }
    }

    /**
     * Returns at once; polling runs on ioScope until a final status or the deadline.
     */
    fun pollQRLoginAsync(info: QRLoginInfo, callback: QRLoginAsyncCallback) {
        ioScope.launch { pollQRLoginAsyncBody(info, callback) }
    }

    /**
     * 빌트인 QR 로그인 액티비티를 시작한다. 결과 콜백 없이 동작한다.
     */
    fun startQRLogin(act: Activity) {
        // Started with startActivity, so no request code is used and nothing comes back through
        // onActivityResult.
        val intent = Intent(act, PIDQRLoginActivity::class.java)
        act.startActivity(intent)
    }

    /**
     * 빌트인 QR 로그인(구독형) 액티비티를 시작한다. 결과 콜백 없이 동작한다.
     */
    fun startQRSubscription(act: Activity) {
        val intent = Intent(act, PIDQRSubscriptionActivity::class.java)
        act.startActivity(intent)
    }

    /**
     * [content] 를 인코딩한 QR 비트맵을 생성한다. 호출자가 임의 컨텐츠로 QR
     * 비트맵이 필요할 때 사용한다. 내부적으로 [PIDQRCode] 를 사용한다.
     */
    @Throws(WriterException::class)
    fun generateQRBitmap(content: String, sizePx: Int = 600): Bitmap =
        PIDQRCode.generate(content, sizePx)

    // access_token/code 가 없어도 승인으로 간주할 status 목록
    private val qrApprovedStatuses = setOf("approved", "authorized", "completed", "success", "ok")

    /**
     * Returns the object itself and ignores context, for callers written against an instance-style
     * API.
     */
    @Deprecated("Use PinkfongID. directly")
    @JvmStatic
    fun getInstance(context: Context) = PinkfongID

    /**
     * The single-argument form always calls the server logout.
     */
    fun logoutAsync(back: LogoutAsyncCallBack) {
        logoutAsync(true, back)
    }
}
