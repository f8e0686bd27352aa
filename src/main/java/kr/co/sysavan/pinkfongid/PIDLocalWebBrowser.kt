/*
 * Runs an in-app browser that opens the URI passed as the launching intent's data and shows only
 * that page's host in the address bar. Setup wires a WebView client and chrome client to a
 * pull-to-refresh layout and to back and forward buttons, and all of them read the WebView's
 * history and progress. Links whose URL starts with "oauth2-" are sent to this app's own
 * activities instead of the WebView. The WebView's history is saved and restored across
 * recreation.
 */
package kr.co.sysavan.pinkfongid

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.appbar.MaterialToolbar
import java.net.URL

class PIDLocalWebBrowser : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var backButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var addressView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pid_local_web_browser)

        // A missing data URI leaves nothing to show, so the activity closes before any view is
        // wired.
        val targetUrl = intent?.data
        if (targetUrl == null) {
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val closeButton = findViewById<ImageButton>(R.id.closeButton)
        backButton = findViewById(R.id.backButton)
        forwardButton = findViewById(R.id.forwardButton)
        addressView = findViewById(R.id.addressView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        ViewCompat.setNestedScrollingEnabled(webView, true)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        closeButton.setOnClickListener {
            finish()
        }

        configureWebView()
        configureSwipeRefresh()
        configureNavigationButtons()

        // Shows the target host right away, before the first page event arrives.
        updateAddress(targetUrl.toString())
        // On recreation the saved back stack is restored instead of reloading the intent URI,
        // which would replace the page the user was on.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            webView.url?.let(::updateAddress)
        } else {
            webView.loadUrl(targetUrl.toString())
        }

        onBackPressedDispatcher.addCallback(this) {
            when {
                webView.canGoBack() -> webView.goBack()
                else -> {
                    // Disabling the callback before re-dispatching lets the default back action
                    // (finishing the activity) run, instead of calling this callback again.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate.
        webView.saveState(outState)
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            allowContentAccess = true
            allowFileAccess = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Safe Browsing is switched on only when the installed WebView reports support for it.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                WebSettingsCompat.setSafeBrowsingEnabled(this, true)
            }
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = object : WebViewClientCompat() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true stops the WebView from loading a URL that was handed to an
                // activity; any other URL gets the default handling.
                return handleCustomScheme(request.url.toString()) || super.shouldOverrideUrlLoading(view, request)
            }

            // Older platforms call this String overload instead of the request-based one, so both
            // paths check for the custom scheme.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleCustomScheme(url) || super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                swipeRefresh.isRefreshing = true
                updateAddress(url)
                updateNavigationState()
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                updateAddress(url)
                updateNavigationState()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The spinner shows only while a load is partway through. For example, 45 shows
                // it, while 100 (done) or 0 hides it.
                swipeRefresh.isRefreshing = newProgress in 1..99
            }
        }
        // Pull-to-refresh is allowed only when the page is scrolled to the very top and no refresh
        // is running, so scrolling inside a page does not reload it.
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            swipeRefresh.isEnabled = scrollY == 0 && !swipeRefresh.isRefreshing
        }
    }

    private fun configureSwipeRefresh() {
        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }
        // Lets the layout ask the WebView itself whether it can still scroll up, since the layout
        // cannot see the page's scroll position.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            webView.canScrollVertically(-1)
        }
    }

    private fun configureNavigationButtons() {
        backButton.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
        forwardButton.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }
        // Sets the starting button state before any page has loaded, when both history checks are
        // still false.
        updateNavigationState()
    }

    // Hands "oauth2-" scheme redirects to this app's own activities.
    private fun handleCustomScheme(url: String): Boolean {
        if (!url.startsWith("oauth2-")) return false

        return try {
            // setPackage limits the match to this app. If no activity here handles the URI, the
            // exception path returns false and the WebView tries the URL itself.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun updateNavigationState() {
        val canGoBack = webView.canGoBack()
        val canGoForward = webView.canGoForward()
        backButton.isEnabled = canGoBack
        forwardButton.isEnabled = canGoForward
        // Unavailable buttons are dimmed to 40% opacity as well as disabled.
        backButton.alpha = if (canGoBack) 1f else 0.4f
        forwardButton.alpha = if (canGoForward) 1f else 0.4f
    }

    private fun updateAddress(url: String) {
        runCatching { addressView.text = URL(url).host }
    }
}
