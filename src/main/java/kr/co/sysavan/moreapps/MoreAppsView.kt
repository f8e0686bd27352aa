package kr.co.sysavan.moreapps

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kr.co.sysavan.moreapps.databinding.MoreappsViewBinding
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSTimeLapseChecker
import kr.co.sysavan.sscore.ktx.isLaunchable
import kr.co.sysavan.sscore.ktx.isMyUrlScheme
import kr.co.sysavan.sscore.ktx.launch
import kr.co.sysavan.sscore.ktx.packageInfo
import kr.co.sysavan.sscore.support.ui.hasLeftTopCutoutHole
import org.json.JSONObject
import wendu.dsbridge.clone.DWebView

/**
 * 다른 앱들 보기를 위한 뷰
 *
 * 이 뷰는 JSON 형태의 외부응답을 위해 특정한 JSON 항목이 사용됩니다.
 * 각 JSON 항목은 market 값을 prefix 로 한 항목으로 재정의될 수 있습니다.
 * - url_scheme : app 을 launch 하기 위한 url - 예) youtube 의 경우 "youtube://"
 * - store_id : app store 에서 app 의 identifier - 구글플레이는 패키지 이름, 앱스토어는 app identifier
 */
class MoreAppsView: ConstraintLayout {

    /**
     * 키즈잠금을 보여주는 delegate
     */
    public fun interface ShowKidsLockDelegate {

        fun showKidsLockForMoreApps(moreAppsView: MoreAppsView, method: String, onSuccess: Runnable, onFail: Runnable)
    }

    fun interface OnCloseMoreAppsHandler {

        fun onCloseMoreApps(view: MoreAppsView, nextAction: MoreAppsNextActionData?)
    }

    companion object {

        private const val DOUBLE_CLICK_INTERVAL = 2f
    }

    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {

        // This lets requestFocus() take focus back after the kids lock UI closes.
        isFocusableInTouchMode = true
        binding = MoreappsViewBinding.inflate(LayoutInflater.from(context), this, true)

        binding.close.setOnClickListener {
            finishMoreApps(null)
        }

        binding.networkErrorLayout.visibility = View.GONE

        val dwebview = binding.dwebview
        dwebview.webViewClient = MoreAppsWebViewClient()
        dwebview.addJavascriptObject(jsApi, null)
        dwebview.webChromeClient = object: WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar resets to 0, so a finished load shows an empty bar.
                binding.progressBar.progress = if (newProgress == 100) 0 else newProgress
            }
        }

        binding.retry.setOnClickListener {
            binding.dwebview.loadUrl(startUrl)
        }

        // 왼쪽 위에 cutout 이 있으면 그만큼 왼쪽 padding 을 준다.
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbarLayout) { view, insets ->
            insets.displayCutout?.let { displayCutout ->
                val left = if (displayCutout.hasLeftTopCutoutHole(context)) displayCutout.safeInsetLeft else 0
                // Only the left padding is replaced. The other sides keep their current values.
                view.setPadding(left, view.paddingTop, view.paddingRight, view.paddingBottom)
            }
            insets
        }
    }

    private var checkAppInfoOnResume: JSONObject? = null
    private val clickTimeLapse: SSTimeLapseChecker = SSTimeLapseChecker()
    private val jsApi = JsApi()
    private val activityOnResumeChecker = ActivityOnResumeChecker()
    private val ssmarket = SSMarket.getMyMarket()

    // MARK: - properties

    private val binding: MoreappsViewBinding

    var showKidsLockDelegate: ShowKidsLockDelegate? = null
    var onCloseMoreAppsHandler: OnCloseMoreAppsHandler? = null
    private var needKidsLock = true

    /**
     * WebView 에서 현재 로드된 페이지의 URL
     */
    @Volatile
    private var pageUrl: String? = null

    /**
     * MoreApps 웹페이지의 시작 URL
     */
    var startUrl: String = ""

    // MARK: - public methods

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        MoreApps.getLogger().debug("onAttachedToWindow")

        // The observer is live only while attached, so a return from the store is noticed only if
        // this view is still on screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(activityOnResumeChecker)

        // Each attach reloads startUrl, so startUrl must be set before the view is added.
        binding.dwebview.loadUrl(startUrl)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        MoreApps.getLogger().debug("onDetachedFromWindow")

        ProcessLifecycleOwner.get().lifecycle.removeObserver(activityOnResumeChecker)
    }

    /**
     * 이 MoreAppsView 를 화면에서 제거한다.
     */
    fun dismiss() {

        (parent as? ViewGroup)?.removeView(this@MoreAppsView)
    }

    /**
     * MoreApps 뷰를 닫게 만드는 이벤트가 온 경우 이 메소드를 호출한다.
     */
    fun finishMoreApps(nextAction: MoreAppsNextActionData?) {

        // Posting runs the handler or dismiss() on the UI thread, even when called from
        // JavaScript.
        post {
            // handler 가 있으면 handler 에 맡기고, 없으면 스스로 화면에서 제거한다.
            if (onCloseMoreAppsHandler != null) {
                onCloseMoreAppsHandler!!.onCloseMoreApps(this@MoreAppsView, nextAction)

            } else {
                dismiss()
            }
        }
    }

    /**
     * 필요한 시점에 KidsLock 을 한번만 보여준다.
     */
    fun showKidsLockIfFirst(methodName: String, completeBlock: Runnable) {

        post {

            // needKidsLock is cleared only on success. After a failure, the next action asks again
            // and completeBlock is not run.
            if (showKidsLockDelegate == null || !needKidsLock) {
                completeBlock.run()
                return@post
            }

            showKidsLockDelegate!!.showKidsLockForMoreApps(this, methodName, {
                needKidsLock = false
                requestFocus()

                completeBlock.run()

            }, {
                requestFocus()
            })
        }
    }

    // MARK: - inner classes

    inner class JsApi {

        /**
         * 현재 로드된 페이지가 [startUrl] 과 같은 origin 인지 확인한다.
         */
        private fun isStartUrlOrigin(): Boolean {
            // Before the first onPageStarted, pageUrl is null, so every guarded call is refused.
            val current = pageUrl?.toUri() ?: return false
            val start = startUrl.toUri()
            return current.scheme.equals(start.scheme, ignoreCase = true) &&
                current.host.equals(start.host, ignoreCase = true) &&
                current.port == start.port
        }

        private fun getValueFromAppInfo(appInfo: JSONObject, key: String): String {
            val defaultValue = appInfo.optString(key)
            // A market-prefixed key overrides the plain one. With market value M, "store_id" reads
            // "M_store_id", then falls back to "store_id", then to "" when both are absent.
            return appInfo.optString(ssmarket.value + "_" + key, defaultValue)
        }

        /**
         * app 정보에서 URL Scheme 을 가져온다.
         * [tryAddHost]를 통해 URL Scheme 뒤에 host 로 "api" 를 붙여야 하는지 여부를 선택한다.
         */
        private fun getUrlSchemeFromAppInfo(appInfo: JSONObject, tryAddHost: Boolean): String {

            val url = getValueFromAppInfo(appInfo, "url_scheme")

            if (url.isBlank()) {
                return ""
            }

            if (!url.contains("://")) {
                return url + if (tryAddHost) "://api" else "://"
            } else if (url.endsWith("://") && tryAddHost) {
                return url + "api"
            } else {
                return url
            }
        }

        @JavascriptInterface
        fun getHostSystemInfo(msg: Any?): JSONObject {
            // A null versionName is sent as "".
            val appVersion = SSShared.appctx.packageInfo.versionName ?: ""

            return JSONObject().apply {
                put("market", ssmarket.value)
                put("os", "android")
                put("os_version", Build.VERSION.RELEASE.toString())
                put("model", Build.MODEL)
                put("app_bundle_or_pkg", context.packageName)
                put("app_version", appVersion)
            }
        }

        @JavascriptInterface
        fun checkAppInstalled(appInfo: Any): Boolean {
            try {
                // A non-JSONObject argument throws here and is reported as not installed.
                appInfo as JSONObject

                // getUrlSchemeFromAppInfo의 인자로 false, true 를 차례대로 사용하여 두가지 경우 모두 시도하되
                // 이 두가지 경우 모두 각각의 경우가 의미있는 URL Scheme 정보를 가진 경우에 대해서만
                // 점검을 수행한다.
                return sequenceOf(false, true).map { tryAddHost ->
                    getUrlSchemeFromAppInfo(appInfo, tryAddHost)

                }.filter { url ->
                    url.isNotBlank() && Uri.parse(url).isLaunchable()

                }.any()

            } catch (ignored: Throwable) {
                return false
            }
        }

        @JavascriptInterface
        fun installOrLaunchApp(appInfo: Any) {

            if (!isStartUrlOrigin()) return

            // The timer is shared by installOrLaunchApp, openUrl and closePage. A tap on any of
            // them blocks the others until DOUBLE_CLICK_INTERVAL has passed.
            if (!clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                // 이미 클릭을 한 지 얼마 안 지났으면 무시한다.
                return
            }
            clickTimeLapse.resetByNow()

            // JavascriptInterface methods run off the UI thread. This call posts the rest to the
            // UI thread.
            showKidsLockIfFirst("installOrLaunchApp") {

                // The kids lock is shown before this type check, so a bad argument still asks for
                // the lock once.
                if (appInfo !is JSONObject) return@showKidsLockIfFirst

                // getUrlSchemeFromAppInfo의 인자로 false, true 를 차례대로 사용하여 두가지 경우 모두 시도하되
                // 이 두가지 경우 모두 각각의 경우가 의미있는 URL Scheme 정보를 가진 경우에 대해서만
                // launch 를 시도한다.
                val launchUri = sequenceOf(false, true).map { tryAddHost ->
                    getUrlSchemeFromAppInfo(appInfo, tryAddHost)

                }.filter { url ->
                    url.isNotBlank()

                }.map { urlString ->
                    urlString.toUri()

                }.filter { uri ->
                    uri.isLaunchable()

                }.firstOrNull()

                // 1. 보내진 url 이 자기 자신의 스킴을 가리키는 경우
                // 아무 동작을 하지 않는다.
                if (launchUri != null && launchUri.isMyUrlScheme()) {
                    return@showKidsLockIfFirst
                }

                // 2. 설치된 경우 launch 실행한다.
                if (launchUri != null && launchUri.launch()) {
                    return@showKidsLockIfFirst
                }

                // 3. 아니면 app store 를 연다.
                val storeId = getValueFromAppInfo(appInfo, "store_id")

                // With a blank store_id, nothing opens and checkAppInfoOnResume keeps its previous
                // value.
                if (storeId.isNotBlank()) {

                    val reqUTMParams = SSMarket.UTMParams()
                    reqUTMParams.utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName()
                    reqUTMParams.utmMedium = "moreapps"

                    // Only a successfully opened store page arms the onResume install check.
                    val linkOpened = SSMarket.launchMarketAndOpenAppPage(ssmarket, storeId, true, reqUTMParams)

                    // 외부app을 열었으면 onResume시에 체크하도록 현재 app 정보를 넣어둔다.
                    checkAppInfoOnResume = if (linkOpened) appInfo else null
                }
            }
        }

        @JavascriptInterface
        fun openUrl(appInfo: Any?) {
            if (!isStartUrlOrigin()) return
            if (clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                showKidsLockIfFirst("openUrl") {
                    appInfo as String
                    appInfo.toUri().launch()
                }
                // The reset happens right after posting, on this thread, whether or not the kids
                // lock later succeeds.
                clickTimeLapse.resetByNow()
            }
        }

        /**
         * MoreApps 를 닫는다.
         *
         * @nextAction: 어떤 결과에 의해 닫도록 만들었는지 나타낸다.
         */
        @JavascriptInterface
        fun closePage(nextAction: Any?): Boolean {

            // Returns false while throttled, so the page can tell the close was ignored.
            if (clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                MoreApps.getLogger().debug("closePage $nextAction")

                val data = Bundle()

                if (nextAction is JSONObject) {
                    for (key in nextAction.keys()) {
                        data.putString(key, nextAction.getString(key))
                    }

                } else if (nextAction is String) {
                    data.putString("action", nextAction)

                } else {
                    // A null or other argument closes with no next-action data.
                    finishMoreApps(null)
                    clickTimeLapse.resetByNow()
                    return true
                }

                finishMoreApps(MoreAppsNextActionData(data))
                clickTimeLapse.resetByNow()
                return true
            }

            return false
        }
    }

    inner class ActivityOnResumeChecker: DefaultLifecycleObserver {

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)

            // 마켓을 열었던 app 정보가 있고 그 app 이 설치되었으면
            // MoreApps Web 의 refreshApp javascript 함수를 호출한다.
            if (checkAppInfoOnResume != null) {

                // This is a one-shot check. The stored info is cleared even when the app is still
                // not installed.
                if (jsApi.checkAppInstalled(checkAppInfoOnResume!!)) {
                    binding.dwebview.callHandler("refreshApp", arrayOf(checkAppInfoOnResume!!))
                }

                checkAppInfoOnResume = null
            }
        }
    }

    /**
     * 페이지 로드 상태와 네트워크 에러 화면을 처리하는 WebViewClient
     */
    private inner class MoreAppsWebViewClient: WebViewClient() {

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            pageUrl = url

            // Loading about:blank on error also triggers onPageStarted. Skipping it here keeps the
            // error layout visible. pageUrl then no longer matches startUrl, so JS calls are
            // refused until a retry.
            if (url != "about:blank") {
                binding.networkErrorLayout.visibility = View.GONE
            }
        }

        /**
         * This overload is called only from API 23.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // A failed image or script leaves the page as it is.
            if (!request.isForMainFrame) return

            // 빈 페이지를 띄우고 네트워크 에러 화면을 보여준다.
            binding.dwebview.loadUrl("about:blank")
            binding.networkErrorLayout.visibility = View.VISIBLE
        }

        /**
         * Keeping navigation inside the WebView means pageUrl always reflects the page making JS
         * calls.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // 모든 URL 을 WebView 안에서 로드한다.
            return false
        }
    }
}
