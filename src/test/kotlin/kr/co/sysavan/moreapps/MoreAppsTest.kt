/*
 * Tests the more-apps web page, both as a view laid over the game's activity and as an activity of
 * its own. The base class starts the app, builds the game activity and shows the view with a
 * kids-lock delegate that counts each request and shows a real KidsLock. It then reports the page
 * as started at the view's start URL, which is the origin the bridge's calls are taken from. Tests
 * call bridge methods through callPage as the page's script would, and check the returned JSON's
 * "data", the intents that were started, or what the view hands to its close callback.
 */
package kr.co.sysavan.moreapps

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import com.unity3d.player.UnityPlayerActivity
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.test.callPage
import kr.co.sysavan.test.startApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import wendu.dsbridge.clone.DWebView

/** The more-apps view shown over the game, with the kids lock the membership manager hands in. */
abstract class MoreAppsOverTheGame {
    /**
     * Kept as a controller so that subclasses can drive the game's lifecycle, as the store test
     * pauses and resumes it.
     */
    protected lateinit var game: ActivityController<UnityPlayerActivity>
    protected lateinit var view: MoreAppsView
    /**
     * Stays null when the view closes without a next action, as it does on back.
     */
    protected var closedWith: MoreAppsNextActionData? = null
    protected var closes = 0
    protected var kidsLocks = 0

    /**
     * Looked up anew on each use; the !! throws if the view holds no dwebview.
     */
    protected val webView get() = view.findViewById<DWebView>(R.id.dwebview)!!
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * This overload reaches a page in another view or activity; the one below it targets the view
     * over the game.
     */
    protected fun call(webView: DWebView, method: String, arg: Any?) = callPage(webView, method, arg)

    protected fun call(method: String, arg: Any?) = call(webView, method, arg)

    /** Another app, launchable through its URL scheme. */
    protected fun install(packageName: String, scheme: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Before
    fun showOverTheGame() {
        startApplication()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // setup runs create, start and resume on the game activity before the view is added over
        // it.
        game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        // The kids lock as the membership manager hands it in.
        view = MoreApps.showMoreAppsView(game.get(), showKidsLockDelegate = { _, _, onSuccess, onFail ->
            kidsLocks++
            KidsLock(game.get(), { onSuccess.run() }, { onFail.run() }).show()
        }) { _, data -> closes++; closedWith = data }
        // Runs posted main-thread work, so the view is attached and its first load has been
        // requested.
        idle()
        // The page has started loading, as the web view reports it.
        shadowOf(webView).webViewClient.onPageStarted(webView, view.startUrl, null)
    }

    protected fun answerKidsLock() = kr.co.sysavan.test.answerKidsLock()
}

@RunWith(RobolectricTestRunner::class)
class MoreAppsTest : MoreAppsOverTheGame() {
    @Test
    fun theViewLiesOverTheActivityAndLoadsTheStartUrlWithTheUtmQuery() {
        // The view is added to the activity's content frame, not shown as a window of its own.
        assertEquals(game.get().findViewById<ViewGroup>(android.R.id.content), view.parent)
        // The start URL that was loaded carries the catalogue host and the utm_source and
        // utm_medium query values checked below.
        val loaded = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("apps-catalog.example", loaded.host)
        assertEquals("app_kidspuzzlefun", loaded.getQueryParameter("utm_source"))
        assertEquals("app_googlemarket", loaded.getQueryParameter("utm_medium"))
    }

    @Test
    fun hostSystemInfoAndInstalledApps() {
        // The answer to getHostSystemInfo wraps its fields in a "data" object.
        val info = call("getHostSystemInfo", null).getJSONObject("data")
        assertEquals("googlemarket", info.getString("market"))
        assertEquals("android", info.getString("os"))
        assertEquals("kr.co.sysavan.kidspuzzlefun_android_googlemarket", info.getString("app_bundle_or_pkg"))
        assertEquals("1.0.0", info.getString("app_version"))

        install("com.example.puzzle", "examplepuzzle")
        assertTrue(call("checkAppInstalled", JSONObject().put("url_scheme", "examplepuzzle")).getBoolean("data"))
        // A market-prefixed key overrides the plain one.
        assertFalse(call("checkAppInstalled", JSONObject().put("url_scheme", "examplepuzzle").put("googlemarket_url_scheme", "missing")).getBoolean("data"))
        // A scheme that no installed app handles answers false.
        assertFalse(call("checkAppInstalled", JSONObject().put("url_scheme", "exampledrawing")).getBoolean("data"))
    }

    @Test
    fun aFailedImageLeavesThePageAndAFailedPageShowsTheErrorScreen() {
        // fail sends one load error to the web view client; mainFrame picks between the page's
        // start URL and an image URL.
        fun fail(mainFrame: Boolean) = shadowOf(webView).webViewClient.onReceivedError(webView, object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(if (mainFrame) view.startUrl else "https://apps-catalog.example/icon.png")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : android.webkit.WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        val errorScreen = view.findViewById<android.view.View>(R.id.network_error_layout)!!
        // An error for an image alone leaves the error screen GONE; only a main-frame error makes
        // it VISIBLE.
        fail(mainFrame = false)
        assertEquals(android.view.View.GONE, errorScreen.visibility)
        fail(mainFrame = true)
        assertEquals(android.view.View.VISIBLE, errorScreen.visibility)
    }

    @Test
    fun callsFromAnotherOriginAreRefused() {
        // The page now reports another origin, so the install call that follows is not acted on
        // and no kids lock is asked.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://elsewhere.example/", null)
        call("installOrLaunchApp", JSONObject().put("store_id", "com.example.drawing"))
        idle()
        assertEquals(0, kidsLocks)
    }

    @Test
    fun closePageClosesTheViewAndHandsOnTheNextAction() {
        // closePage with the membership-page action answers true, removes the view from its parent
        // and calls the close callback once with that action.
        assertTrue(call("closePage", MoreAppsNextActionData.ACTION_OPEN_MEMBERSHIP_PAGE).getBoolean("data"))
        assertNull(view.parent)
        assertEquals(1, closes)
        assertTrue(closedWith!!.isOpenMembershipPageAction())
    }

    @Test
    fun backClosesTheViewWithoutANextAction() {
        // Both the down and the up event of back are dispatched to the view.
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertNull(view.parent)
        assertEquals(1, closes)
        assertNull(closedWith)
    }

    @Test
    fun theActivityLoadsTheStartUrlAndItsPageMayOpenALink() {
        // In the activity form, the activity loads the start URL itself, with the same utm_medium.
        val page = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get().findViewById<DWebView>(R.id.dwebview)!!
        val loaded = shadowOf(page).lastLoadedUrl
        assertEquals("apps-catalog.example", Uri.parse(loaded).host)
        assertEquals("app_googlemarket", Uri.parse(loaded).getQueryParameter("utm_medium"))
        // Marks the page as started at the loaded URL, so that the openUrl call that follows comes
        // from the page's own origin.
        shadowOf(page).webViewClient.onPageStarted(page, loaded, null)
        call(page, "openUrl", "https://apps-catalog.example/app/1")
        // openUrl starts an activity through the application, whose data is the URL it was given.
        assertEquals("https://apps-catalog.example/app/1", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun theActivityReturnsTheNextActionOrCancels() {
        val withAction = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        // closePage with an action object finishes with RESULT_OK and a "nextAction" bundle
        // holding its action and item.
        call(withAction.findViewById(R.id.dwebview)!!, "closePage", JSONObject().put("action", "go").put("item", "p1"))
        assertTrue(withAction.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(withAction).resultCode)
        val next = shadowOf(withAction).resultIntent.getBundleExtra("nextAction")!!
        assertEquals("go", next.getString("action"))
        assertEquals("p1", next.getString("item"))

        val cancelled = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        // closePage with no argument finishes with RESULT_CANCELED.
        call(cancelled.findViewById(R.id.dwebview)!!, "closePage", null)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
